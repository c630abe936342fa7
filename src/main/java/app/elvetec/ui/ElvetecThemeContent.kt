package app.elvetec.ui

import androidx.compose.runtime.Composable

/**
 * Wraps a composable lambda in a class so it can be passed as a composable function value.
 */
private class ElvetecThemeContent(
    private val content: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        content()
    }
}
