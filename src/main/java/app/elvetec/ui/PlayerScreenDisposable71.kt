package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerScreenDisposable71(
    private val onFullscreen: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving the composition always returns the screen to non-fullscreen.
        onFullscreen(false)
    }
}
