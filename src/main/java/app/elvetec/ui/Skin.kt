/*
 * Dark colour palette as ARGB Color constants; the second group reuses base colours, so it follows
 * any change to them.
 */
package app.elvetec.ui

import androidx.compose.ui.graphics.Color

/** Palet warna gelap untuk UI. */
object Skin {
    val Bg = Color(0xFF17171A)
    val Panel = Color(0xFF202024)
    val Text = Color(0xFFF0F0F3)
    val Muted = Color(0xFF93939E)
    val Dim = Color(0xFF6B6B76)
    val Accent = Color(0xFFF5B33C)
    /**
     * Alpha 0x29 over the accent RGB gives a faint translucent tint.
     */
    val AccentSoft = Color(0x29F5B33C)
    val AccentLine = Color(0x47F5B33C)
    val Danger = Color(0xFFE5534B)
    val Hair = Color(0x13FFFFFF)
    val HairStrong = Color(0x1FFFFFFF)

    // Alias ke warna palet di atas.
    val Rose = Accent
    val OnRose = Color(0xFF1A1408)
    val Glass = Panel
    val GlassStrong = Glass
    val Border = HairStrong
    val BorderSoft = Hair
}
