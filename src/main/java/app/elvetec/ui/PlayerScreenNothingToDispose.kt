/*
 * Disposal result whose dispose does nothing, for effects with nothing to undo.
 */
package app.elvetec.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerScreenNothingToDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
