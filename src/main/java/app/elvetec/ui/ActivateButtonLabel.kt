/*
 * Shows the activate button's text, swapping it for an ellipsis while the shared busy flag is
 * true.
 */
package app.elvetec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ActivateButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "…" else "Aktifkan")
}
