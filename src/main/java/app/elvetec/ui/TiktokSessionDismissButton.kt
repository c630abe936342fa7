/*
 * Returns the dismiss button of the session dialog, which also logs out when a session is stored.
 * A non-blank tiktokSession clears the persisted setting, its in-memory copy, the input and the
 * message before closing; otherwise the button only closes the dialog.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.elvetec.data.AppSettings

internal fun TiktokSessionDismissButton(settings: AppSettings, tiktokSession: MutableState<String>, sesiInput: MutableState<String>, sesiMsg: MutableState<String>, dlg: MutableState<String?>): @Composable () -> Unit = @Composable {
    if (tiktokSession.value.isNotBlank()) {
        // Keyed on settings, so a different AppSettings instance gets a new lambda that writes to
        // the right store.
        val onClick: () -> Unit = remember(settings) {
            {
                settings.tiktokSession = ""
                tiktokSession.value = ""
                sesiInput.value = ""
                sesiMsg.value = ""
                // Closing last means the dialog reopens with empty fields.
                dlg.value = null
            }
        }
        TextButton(onClick = onClick) {
            Text(text = "Keluar sesi")
        }
    } else {
        val onClick: () -> Unit = remember {
            {
                dlg.value = null
            }
        }
        TextButton(onClick = onClick) {
            Text(text = "Tutup")
        }
    }
}
