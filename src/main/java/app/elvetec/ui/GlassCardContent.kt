/*
 * Lays out the action rows shown inside a card: a BarisAksi row wired to onShare always, and, only
 * when onHapus is given, a hairline divider followed by a second row labelled hapusLabel.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GlassCardContent(
    private val onShare: () -> Unit,
    private val onHapus: (() -> Unit)?,
    private val hapusLabel: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // This nested column wraps the rows in 2dp of vertical padding inside the caller's
        // ColumnScope.
        Column(
            modifier = Modifier.padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BarisAksi("Bagikan", onShare)
            // A null onHapus drops both the divider and its row, so no trailing divider is drawn.
            if (onHapus != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp)
                        .height(1.dp)
                        .background(Skin.Hair)
                )
                BarisAksi(hapusLabel, onHapus, true)
            }
        }
    }
}
