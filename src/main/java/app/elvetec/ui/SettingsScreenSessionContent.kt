/*
 * Shows whether a TikTok session string is stored and links to the guide for obtaining one. Both
 * clicks are routed through the shared dlg key string.
 */
package app.elvetec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Isi kartu sesi pada [SettingsScreen]: sesi TikTok dan panduan pengambilan sesi. */
internal class SettingsScreenSessionContent(
    private val tiktokSession: MutableState<String>,
    private val sesiInput: MutableState<String>,
    private val sesiMsg: MutableState<String>,
    private val dlg: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SetRow(
            "Sesi TikTok",
            if (tiktokSession.value.isBlank()) "Belum diisi" else "Terisi",
            accent = tiktokSession.value.isNotBlank(),
            onClick = remember {
                {
                    // Copies the saved session into the editable input and clears the old message
                    // before opening the "tiktok" dialog, so the dialog starts from the current
                    // value.
                    sesiInput.value = tiktokSession.value
                    sesiMsg.value = ""
                    dlg.value = "tiktok"
                }
            }
        )
        SetDivider()
        SetRow(
            "Cara ambil sesi",
            "Panduan",
            onClick = remember { { dlg.value = "tiktok_tutor" } }
        )
    }
}
