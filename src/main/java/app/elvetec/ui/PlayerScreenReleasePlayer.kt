/*
 * Detaches the given listener and then releases the player; once dispose has run, the player
 * cannot be used again.
 */
package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenReleasePlayer(
    private val exo: ExoPlayer,
    private val listener: PlayerScreenListener,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
    }
}
