/*
 * Shows the settings rows for monitoring, check interval, auto-recording, live notifications,
 * battery, recording schedule and start after reboot, with a divider between each. Some toggles
 * write straight into the MutableState holders that the caller passes in. Others, for fields of
 * Selection, hand a changed copy to onSelectionChanged so the caller stores it. Rows that need
 * more input only set dlg to a key ("interval" or "jadwal"), and the code that reads dlg opens the
 * dialog. show is @Composable, so it must be called from composition.
 */
package app.elvetec.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.elvetec.data.AppSettings
import app.elvetec.data.Selection
import app.elvetec.monitor.LiveMonitorService

// Baris-baris pengaturan monitor, rekam, baterai dan jadwal di SettingsScreen.
// State dibaca dan ditulis lewat MutableState milik SettingsScreen.
internal class SettingsScreenContent(
    private val ctx: Context,
    private val sel: Selection,
    private val onSelectionChanged: (Selection) -> Unit,
    private val settings: AppSettings,
    private val running: MutableState<Boolean>,
    private val poll: MutableState<Int>,
    private val dlg: MutableState<String?>,
    private val batteryFree: MutableState<Boolean>,
    private val schedOn: MutableState<Boolean>,
    private val schedStart: MutableState<Int>,
    private val schedEnd: MutableState<Int>,
    private val bootStart: MutableState<Boolean>,
) {

    @Composable
    fun show() {
        // The service is started or stopped first, then running is set to the requested value;
        // running is never read back from the service.
        SetSwitch("Monitor aktif", running.value) { v ->
            if (v) LiveMonitorService.start(ctx) else LiveMonitorService.stop(ctx)
            running.value = v
        }
        SetDivider()
        SetRow("Interval cek", "${poll.value} detik") { dlg.value = "interval" }
        SetDivider()
        // sel is the snapshot passed at construction, and copy keeps every other field as it was
        // in that snapshot, changing only the toggled one.
        SetSwitch("Rekam otomatis", sel.autoRecordEnabled) { on ->
            onSelectionChanged(sel.copy(autoRecordEnabled = on))
        }
        SetDivider()
        SetSwitch("Notifikasi live", sel.notifyAll) { on ->
            onSelectionChanged(sel.copy(notifyAll = on))
        }
        SetDivider()
        SetRow(
            "Baterai",
            if (batteryFree.value) "Bebas" else "Dibatasi",
            hint = !batteryFree.value,
        ) {
            // Minta pengecualian optimasi baterai hanya bila masih dibatasi
            if (!batteryFree.value) {
                // The package: Uri asks the system about this app's own package; batteryFree is
                // not changed here, so the row keeps showing "Dibatasi" until something else
                // updates it.
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
        }
        SetDivider()
        // When the schedule is on, the summary is the start label, an en dash and the end label
        // from AppSettings.label; when off, it is "Mati".
        val jadwalRingkas = if (!schedOn.value) "Mati" else
            "${AppSettings.label(schedStart.value)}–${AppSettings.label(schedEnd.value)}"
        SetRow("Jadwal rekam", jadwalRingkas) { dlg.value = "jadwal" }
        SetDivider()
        SetSwitch("Nyalakan setelah HP restart", bootStart.value) { v ->
            bootStart.value = v
            // The UI state and the stored setting are both written, so the switch and the
            // persisted value stay in step.
            settings.bootAutoStart = v
        }
    }

}
