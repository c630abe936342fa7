/*
 * Drives SettingsScreen with an empty selection, no members and Tier.NONE. It checks what each row
 * persists in AppSettings, SelectionStore, LicenseStore and RosterStore, and what it asks of
 * Android through Robolectric shadows. imported counts calls to the roster-import callback. Tests
 * that depend on JSON state set it with StandIn.start, and StandIn.state changes it mid-test.
 */
package app.elvetec.ui

import android.app.ActivityManager
import android.app.Application
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import app.elvetec.StandIn
import app.elvetec.data.AppSettings
import app.elvetec.data.LicenseStore
import app.elvetec.data.RosterStore
import app.elvetec.data.Selection
import app.elvetec.data.SelectionStore
import app.elvetec.data.Tier
import app.elvetec.monitor.LiveMonitorService
import app.elvetec.record.RecordingStore
import app.elvetec.subtitle.SubtitleEngine
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private var imported = 0

    private fun show() = rule.setContent {
        var sel by remember { mutableStateOf(Selection()) }
        SettingsScreen(sel, emptyList(), Tier.NONE, {}, { imported++ }, { sel = it })
    }
    // switches in screen order: 0 "Monitor aktif", 5 "Subtitle otomatis"
    private fun sw(i: Int) = rule.onAllNodes(isToggleable())[i]
    /**
     * Scrolls each row into view before clicking, so rows further down the list can be reached.
     */
    private fun row(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    /**
     * Returns false instead of throwing when nothing matches, so it can be polled inside
     * waitUntil.
     */
    private fun seen(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun monitorSwitchStartsAndStopsService() {
        show()
        val app = shadowOf(ctx as Application)
        sw(0).performClick()
        // Robolectric's shadow records the started service instead of running it. The test checks
        // its class and the persisted monitorWanted.
        assertEquals(LiveMonitorService::class.java.name, app.nextStartedService.component!!.className)
        assertTrue(AppSettings(ctx).monitorWanted)
        // the host lists the running service as a run would
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(ctx, LiveMonitorService::class.java) }))
        // The same switch, now expected on, must stop the service on a second click and clear
        // monitorWanted.
        sw(0).assertIsOn().performClick()
        assertEquals(LiveMonitorService::class.java.name, app.nextStoppedService.component!!.className)
        assertFalse(AppSettings(ctx).monitorWanted)
    }

    @Test fun intervalSizeAndAgeDialogsPersist() {
        show()
        row("Interval cek"); rule.onNodeWithText("120 detik").performClick()
        row("Batas ukuran"); rule.onNodeWithText("Tanpa batas").performClick()
        row("Umur file"); rule.onNodeWithText("30 hari").performClick()
        val s = AppSettings(ctx)
        // Tanpa batas is stored as 0. The other picks store their plain numbers, 120 seconds and
        // 30 days.
        assertEquals(listOf(120, 0, 30), listOf(SelectionStore(ctx).pollSeconds, s.storageMaxGb, s.storageMaxDays))
        rule.onNodeWithText("120 detik").assertExists()
    }

    @Test fun scheduleDefaultAndPickedWindowPersist() {
        show()
        row("Jadwal rekam")
        rule.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("Selesai").performClick()
        // Enabling the schedule without picking times gives the default window from 18:00 to
        // 00:00.
        rule.onNodeWithText("18:00–00:00", substring = true).assertExists()
        row("Jadwal rekam"); rule.onNodeWithText("Mulai 18:00").performClick()
        // The start time uses Android's TimePickerDialog rather than Compose, so it is driven
        // through ShadowDialog.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(22, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the picker's callback before Compose is checked.
        shadowOf(Looper.getMainLooper()).idle()
        rule.onNodeWithText("Mulai 22:30").assertExists()
        val s = AppSettings(ctx)
        // The start time is stored as minutes after midnight: 22 * 60 + 30 = 1350.
        assertEquals(listOf(true, 22 * 60 + 30), listOf(s.scheduleEnabled, s.scheduleStart))
    }

    @Test fun refusedKeyShowsGagalAndEmptyKeyKeepsButtonDisabled() {
        // With the empty JSON state the key is expected to be refused, leaving the tier at NONE.
        StandIn.start("{}")
        show()
        row("Lisensi")
        rule.onNodeWithText("Aktifkan").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("ABCD-1234")
        rule.onNodeWithText("Aktifkan").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { seen("Gagal — ") }
        assertEquals(Tier.NONE, LicenseStore(ctx).tierNow())
    }

    @Test fun updateDialogShowsNewerVersion() {
        // versionCode 999 is expected to count as newer than the installed build, so the dialog
        // offers the download.
        StandIn.start("""{"update":{"versionCode":999,"versionName":"9.9.9","notes":"Perbaikan"}}""")
        show()
        row("Pembaruan")
        rule.waitUntil(10_000) { seen("Versi 9.9.9 tersedia.") }
        rule.onNodeWithText("Unduh & pasang").assertIsEnabled()
    }

    @Test fun subtitleModelDownloadAndFailure() {
        // The fail entry is expected to make the model download fail, leaving the switch off and
        // subtitleOtomatis false.
        StandIn.start("""{"fail":["/ggerganov"]}""")
        show()
        sw(5).performScrollTo().performClick()
        rule.waitUntil(10_000) { seen("Gagal mengunduh model") }
        sw(5).assertIsOff()
        assertFalse(AppSettings(ctx).subtitleOtomatis)
        // With model_bytes set, the retry is expected to finish. The wait lasts until the progress
        // text is gone.
        StandIn.state("""{"model_bytes":95100000}""")
        sw(5).performClick()
        rule.waitUntil(60_000) { !seen("Mengunduh model subtitle") }
        sw(5).assertIsOn()
        assertTrue(AppSettings(ctx).subtitleOtomatis && SubtitleEngine.modelAda(ctx))
    }

    @Test fun cleanUpRemovesRawLeftovers() {
        val dir = RecordingStore(ctx).dir
        val empty = File(dir, "a.raw").apply { writeBytes(ByteArray(0)) }
        // 8 * 86_400_000 ms backdates b.ts by eight days. Along with the empty a.raw it is
        // expected to be removed, while the just-written c.ts stays.
        val old = File(dir, "b.ts").apply { writeBytes(ByteArray(9)); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        val fresh = File(dir, "c.ts").apply { writeBytes(ByteArray(9)) }
        show()
        row("Terpakai")
        rule.onNodeWithText("Sisa mentah").performClick()
        rule.waitUntil(5_000) { seen("Sisa mentah dibersihkan") }
        assertEquals(listOf(false, false, true), listOf(empty, old, fresh).map { it.exists() })
    }

    @Test fun rosterImportReloadsRoster() {
        show()
        row("Impor / ekspor daftar")
        // A bare JSON array of members with nama_panggilan and media_idn is accepted by the import
        // field.
        rule.onNode(hasSetTextAction()).performTextInput("""[{"nama_panggilan":"Zara","media_idn":"zara_jkt"}]""")
        rule.onNodeWithText("Impor").performClick()
        rule.onNodeWithText("Selesai").performClick()
        assertEquals(1, imported)
        assertTrue(RosterStore(ctx).load().any { it.name == "Zara" })
    }
}
