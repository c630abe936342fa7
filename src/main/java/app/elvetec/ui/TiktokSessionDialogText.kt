/*
 * Builds the body of the session dialog: a single-line field bound to sesiInput, an optional
 * message row driven by sesiMsg, and a link-style button that switches dlg to the tutorial. All
 * three states belong to the caller and are shared with the save and dismiss buttons, so typing
 * here also clears any verdict the save button wrote.
 */
package app.elvetec.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun TiktokSessionDialogText(sesiInput: MutableState<String>, sesiMsg: MutableState<String>, dlg: MutableState<String?>): @Composable () -> Unit = @Composable {
    Column {
        Text(text = "Tempel nilai cookie sessionid_ss dari tiktok.com. Dipakai untuk live yang dibatasi (mis. 18+). Boleh tempel nilainya saja.", style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(10.dp))
        // Remembered without keys, so the same lambda keeps writing to the state objects passed on
        // first composition; clearing sesiMsg on each keystroke hides a stale "invalid" result
        // once the user edits.
        OutlinedTextField(value = sesiInput.value, modifier = Modifier.fillMaxWidth(), singleLine = true, onValueChange = remember {
            { value: String ->
                sesiInput.value = value
                sesiMsg.value = ""
            }
        }, label = { Text(text = "sessionid_ss") })
        // Because the row and its spacer appear only for non-blank text, the empty string set on
        // edit removes both.
        if (sesiMsg.value.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = sesiMsg.value, color = Skin.Accent, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(modifier = Modifier.height(10.dp))
        TextButton(onClick = remember {
            {
                // dlg holds a single key, so setting it swaps this dialog for the tutorial instead
                // of stacking one over the other.
                dlg.value = "tiktok_tutor"
            }
        }, contentPadding = PaddingValues(0.dp)) {
            Text(text = "Cara mengambil sessionid_ss")
        }
    }
}
