/*
 * Renders the storage settings card. Each switch writes both its MutableState and the matching
 * AppSettings property, which keeps the UI and the stored settings in step. Rows that show a value
 * only set dlg to a key for the screen's dialogs. Turning on automatic subtitles can start a model
 * download on subScope, and its progress and message states drive the extra text lines under that
 * switch.
 */
package app.elvetec.ui

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elvetec.data.AppSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Isi kartu penyimpanan pada [SettingsScreen]: batas otomatis, subtitle, dan ruang. */
internal class SettingsScreenStorageContent(
    private val settings: AppSettings,
    private val subScope: CoroutineScope,
    private val ctx: Context,
    private val ruangText: String,
    private val maxGb: MutableState<Int>,
    private val dlg: MutableState<String?>,
    private val maxDays: MutableState<Int>,
    private val autoDelete: MutableState<Boolean>,
    private val subOtomatis: MutableState<Boolean>,
    private val subSiap: MutableState<Boolean>,
    private val subUnduh: MutableState<Boolean>,
    private val subPersen: MutableState<Int>,
    private val subPesan: MutableState<String>,
    private val hapusAsli: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A stored 0 means no limit, so 0 shows "Tanpa batas" and 5 shows "5 GB"; the file-age row
        // below follows the same rule in days.
        val cap =
            if (maxGb.value == 0) "Tanpa batas" else "${maxGb.value} GB"
        SetRow("Batas ukuran", cap, onClick = remember { { dlg.value = "ukuran" } })
        SetDivider()
        val umur =
            if (maxDays.value == 0) "Tanpa batas" else "${maxDays.value} hari"
        SetRow("Umur file", umur, onClick = remember { { dlg.value = "umur" } })
        SetDivider()
        SetSwitch(
            judul = "Hapus otomatis",
            checked = autoDelete.value,
            onCheckedChange = remember(settings) {
                { enabled -> autoDelete.value = enabled; settings.storageAutoDelete = enabled }
            }
        )
        SetDivider()
        // The callback is remembered against settings, subScope and ctx, so a new scope or context
        // rebuilds it.
        SetSwitch(
            judul = "Subtitle otomatis",
            checked = subOtomatis.value,
            onCheckedChange = remember(settings, subScope, ctx) {
                { enabled ->
                    subOtomatis.value = enabled; settings.subtitleOtomatis = enabled
                    // Model subtitle diunduh hanya jika belum siap
                    if (enabled && !subSiap.value) {
                        // The flags are reset before the launch so that the progress line appears
                        // at 0% at once and any earlier message is cleared. The download helper is
                        // then handed these same states, including subOtomatis.
                        subUnduh.value = true; subPersen.value = 0; subPesan.value = ""
                        subScope.launch {
                            settingsScreenSubtitleDownload(ctx, settings, subPersen, subUnduh, subSiap, subPesan, subOtomatis)
                        }
                    }
                }
            }
        )
        // Shown only while subUnduh is true, and it reads subPersen again on each recomposition.
        if (subUnduh.value) {
            Text(
                "Mengunduh model subtitle ${subPersen.value}%",
                style = MaterialTheme.typography.bodySmall, color = Skin.Dim,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        if (subPesan.value.isNotBlank()) {
            Text(
                subPesan.value,
                style = MaterialTheme.typography.bodySmall, color = Skin.Dim,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        SetDivider()
        SetSwitch(
            judul = "Hapus asli setelah pindah",
            checked = hapusAsli.value,
            onCheckedChange = remember(settings) {
                { enabled -> hapusAsli.value = enabled; settings.hapusSetelahPindah = enabled }
            }
        )
        SetDivider()
        // ruangText comes in already formatted from the caller, and tapping the row opens the
        // "bersihkan" dialog.
        SetRow("Terpakai", ruangText, onClick = remember { { dlg.value = "bersihkan" } })
    }
}
