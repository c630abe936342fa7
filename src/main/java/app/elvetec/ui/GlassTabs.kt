/*
 * Draws the bottom tab bar and defines the icon for the Rekaman tab. GlassTabs pairs labels and
 * icons by index, gives every tab an equal share of the width, and reports a tap as that index
 * through onSelected. The caller owns selectedIndex, so the highlight changes only when the caller
 * passes a new value. recordingsIcon is built lazily, once, on first use.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Bilah tab bawah: ikon + label per tab, tab aktif berwarna aksen. */
@Composable
fun GlassTabs(labels: List<String>, icons: List<ImageVector>, selectedIndex: Int, onSelected: (Int) -> Unit) {
    // navigationBarsPadding keeps the tabs clear of the system navigation bar.
    Row(Modifier.fillMaxWidth().background(Skin.Panel).navigationBarsPadding().padding(vertical = 4.dp)) {
        // icons is read at each label's index, so it needs at least as many entries as labels or
        // icons[i] throws.
        labels.forEachIndexed { i, label ->
            val warna = if (i == selectedIndex) Skin.Accent else Skin.Dim
            // weight(1f) gives each tab an equal width, and the whole column is the tap target.
            Column(
                Modifier.weight(1f).clickable { onSelected(i) }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icons[i], null, tint = warna, modifier = Modifier.size(22.dp))
                Text(label, color = warna, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Ikon tab Rekaman: kamera video. */
val recordingsIcon: ImageVector by lazy { ImageVector.Builder("Rekaman", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(3.5f, 6.5f); lineTo(15f, 6.5f); lineTo(15f, 17.5f); lineTo(3.5f, 17.5f); close() }); path(fill = SolidColor(Color.White), pathBuilder = { moveTo(16.5f, 10.5f); lineTo(21f, 7.5f); lineTo(21f, 16.5f); lineTo(16.5f, 13.5f); close() }) }.build() }
