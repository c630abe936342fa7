/*
 * Disposal result that reports leaving fullscreen by calling onFullscreen with false.
 */
package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerScreenExitFullscreen(
    private val onFullscreen: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onFullscreen(false)
    }
}
