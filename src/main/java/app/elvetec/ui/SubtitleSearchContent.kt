/*
 * Passes the subtitle search panel the current position and two callbacks: seek jumps the player,
 * updates posisi, closes the panel through cariBuka and resumes playback, and dismiss only closes
 * the panel.
 */
package app.elvetec.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import app.elvetec.subtitle.SrtParser

internal class SubtitleSearchContent(
    private val subDaftar: List<SrtParser.Baris>,
    private val exo: ExoPlayer,
    private val posisi: MutableState<Long>,
    private val cariBuka: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val posisiSekarang = posisi.value
        // Because it is remembered per exo, the panel keeps the same seek lambda across
        // recompositions.
        val onSeek = remember(exo) {
            { target: Long ->
                exo.seekTo(target)
                posisi.value = target
                cariBuka.value = false
                exo.play()
            }
        }
        val onDismiss = remember { { cariBuka.value = false } }
        PanelCariSubtitle(subDaftar, posisiSekarang, onSeek, onDismiss)
    }
}
