/*
 * Returns the save button that checks a pasted session before storing it. A click sets sesiBusy,
 * which disables the button and relabels it, then launches a lookup on scope. A non-null name
 * persists the value, mirrors it into tiktokSession and closes the dialog. A null name leaves the
 * dialog open with an error.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elvetec.data.AppSettings
import app.elvetec.net.TiktokSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun TiktokSessionSaveButton(
    scope: CoroutineScope,
    settings: AppSettings,
    sesiBusy: MutableState<Boolean>,
    sesiInput: MutableState<String>,
    sesiMsg: MutableState<String>,
    tiktokSession: MutableState<String>,
    dlg: MutableState<String?>
): @Composable () -> Unit = @Composable {
    val onClick: () -> Unit = remember(scope, settings) {
        {
            sesiBusy.value = true
            sesiMsg.value = "Memeriksa sesi..."
            // The session is only saved once it resolves to a user name
            // The value checked is the one saved, even if the field is edited meanwhile.
            val sesi = sesiInput.value
            scope.launch {
                val hdr = TiktokSession.header(sesi)
                // The lookup runs on Dispatchers.IO; the state writes below happen after
                // withContext returns, on scope's own dispatcher.
                val nm = withContext(Dispatchers.IO) { SessionNameLookup(hdr)(this) }
                if (nm != null) {
                    settings.tiktokSession = sesi
                    // Read back from settings rather than from sesi, so the state shows what the
                    // settings store actually holds.
                    tiktokSession.value = settings.tiktokSession
                    sesiMsg.value = "Sesi aktif: @$nm"
                    dlg.value = null
                } else {
                    sesiMsg.value = "Sesi tidak valid atau sudah kedaluwarsa"
                }
                // Reached on both branches, re-enabling the button for another try.
                sesiBusy.value = false
            }
        }
    }
    // Disabled while busy, so a second check cannot start, and for blank input: "   " keeps it
    // disabled.
    TextButton(enabled = (!sesiBusy.value) && sesiInput.value.isNotBlank(), onClick = onClick) {
        Text(text = (if (sesiBusy.value) "Memeriksa..." else "Simpan"))
    }
}
