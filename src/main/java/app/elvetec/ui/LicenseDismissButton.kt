/*
 * Renders a "Tutup" button that closes the dialog by setting dlg to null and empties licenseMsg,
 * so the settings screen stops showing the old status text.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LicenseDismissButton(
    private val dlg: MutableState<String?>,
    private val licenseMsg: MutableState<String>
) {
    @Composable
    public operator fun invoke() {
        TextButton(onClick = { dlg.value = null
        licenseMsg.value = "" }, content = { Text("Tutup") })
    }
}
