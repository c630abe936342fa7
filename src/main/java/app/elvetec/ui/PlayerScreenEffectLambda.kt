/*
 * Acts as a DisposableEffect body: each run attaches a fresh listener that copies playback, error
 * and aspect-ratio changes into the given states, and returns a result that detaches it and
 * releases the player.
 */
package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenEffectLambda(
    private val player: ExoPlayer,
    private val label: String,
    private val main: MutableState<Boolean>,
    private val gagal: MutableState<String?>,
    private val rasio: MutableState<Float>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = PlayerScreenListener(main, gagal, rasio)
        player.addListener(listener)
        // The same listener instance goes to the result, so dispose removes exactly the one added
        // here.
        return PlayerScreenReleasePlayer(player, listener)
    }
}
