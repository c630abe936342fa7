/*
 * Wraps content in a dark Material3 theme whose colour scheme is mapped from Skin. Stock Material
 * parts such as Switch, AlertDialog and TextButton then share the custom views' palette.
 */
package app.elvetec.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Tema gelap Material3 dengan warna [Skin]. */
@Composable
fun ElvetecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Skin.Accent, onPrimary = Skin.OnRose, secondary = Skin.Accent,
            background = Skin.Bg, onBackground = Skin.Text,
            surface = Skin.Panel, onSurface = Skin.Text, onSurfaceVariant = Skin.Muted,
            error = Skin.Danger, outline = Skin.HairStrong,
        ),
    ) { ElvetecThemeContent(content)() }
}
