/*
 * Shared Compose building blocks for the screens: header, search field, chip, card, section label,
 * round icon button, setting rows, switch and divider, all coloured from Skin with rounded clips
 * and thin borders. Most take plain values and callbacks and keep no state of their own.
 * SubtitleMenu is the exception: it holds a position and an open flag, hands both to
 * SubtitleSearchContent, and calls onDismiss once the flag turns false.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import app.elvetec.subtitle.SrtParser

/** Latar layar: panel gelap Skin. */
fun Modifier.glassPanel(): Modifier = this.background(Skin.Bg)

@Composable
fun ScreenHeader(title: String, subtitle: String, actions: @Composable () -> Unit) {
    // The text column takes all free width through weight(1f), so the actions slot is pushed to
    // the right edge at its own size.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Skin.Text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
        }
        actions()
    }
}

@Composable
fun GlassSearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    leading: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clip comes before background, so the fill takes the 12dp rounded shape; the border uses the
    // same shape so its outline matches.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .background(Skin.Panel).border(1.dp, Skin.Hair, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            Icon(leading, null, tint = Skin.Dim, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The placeholder and the text field share one Box; the placeholder is composed only while
        // value is empty, so it disappears on the first typed character.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = Skin.Dim, style = MaterialTheme.typography.bodyMedium)
            BasicTextField(
                value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Skin.Text),
                singleLine = true, cursorBrush = SolidColor(Skin.Accent),
            )
        }
        // trailing is optional; when it is null nothing follows the field.
        trailing?.invoke()
    }
}

@Composable
fun GlassChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // RoundedCornerShape(50) means 50 percent, giving pill-shaped ends. The selected flag switches
    // the fill, border and text colour together.
    Text(
        label,
        Modifier.clip(RoundedCornerShape(50)).background(if (selected) Skin.AccentSoft else Skin.Panel)
            .border(1.dp, if (selected) Skin.AccentLine else Skin.Hair, RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Skin.Accent else Skin.Muted,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // The card adds no inner padding, so each child sets its own; content runs in ColumnScope so
    // callers can stack rows directly.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Skin.Panel)
            .border(1.dp, Skin.Hair, RoundedCornerShape(14.dp)),
        content = content,
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(text, Modifier.padding(start = 4.dp, bottom = 8.dp), color = Skin.Dim,
        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
}

@Composable
fun CircleIcon(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(Skin.Panel).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription, tint = Skin.Text, modifier = Modifier.size(18.dp)) }
}

/** Baris setelan: judul kiri, nilai kanan; accent = nilai berwarna aksen, hint = nilai peringatan. */
@Composable
fun SetRow(title: String, value: String, accent: Boolean = false, hint: Boolean = false, onClick: (() -> Unit)? = null) {
    // Only a row given onClick becomes clickable; without it the row shows no ripple and ignores
    // taps.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = 50.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Skin.Text, style = MaterialTheme.typography.bodyLarge)
        // hint is checked before accent, so a row passing both shows the Danger colour.
        Text(value, color = when { hint -> Skin.Danger; accent -> Skin.Accent; else -> Skin.Muted },
            style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun SetSwitch(judul: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(judul, Modifier.weight(1f), color = Skin.Text, style = MaterialTheme.typography.bodyLarge)
        // Only the checked track colour is overridden; every other switch colour stays at
        // SwitchDefaults.
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Skin.Accent))
    }
}

@Composable
fun SetDivider() {
    // The start padding lines the divider up with the 15dp indent of the row text.
    Box(Modifier.fillMaxWidth().padding(start = 15.dp).height(1.dp).background(Skin.Hair))
}

/** Panel cari subtitle pemutar; tap hasil = lompat ke waktunya. */
@Composable
fun SubtitleMenu(cues: List<SrtParser.Baris>, player: ExoPlayer, posisi: Long, onDismiss: () -> Unit) {
    // Keyed on posisi, so a new position from the caller replaces this state; between such changes
    // it keeps whatever is written into it.
    val pos = remember(posisi) { mutableStateOf(posisi) }
    val buka = remember { mutableStateOf(true) }
    // Keyed on buka.value: on first composition the flag is true and nothing happens; once it
    // turns false the effect restarts and calls onDismiss.
    LaunchedEffect(buka.value) { if (!buka.value) onDismiss() }
    SubtitleSearchContent(cues, player, pos, buka).Content()
}
