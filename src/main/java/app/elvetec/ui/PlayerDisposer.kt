/*
 * Effect result that releases the held ExoPlayer when the effect is disposed.
 */
package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposer(
    private val exo: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        exo.release()
    }
}
