package app.elvetec.ui

import androidx.compose.runtime.Composable

/**
 * Wraps a composable lambda in a class; the theme calls it as its content. (A class cannot
 * implement a composable function type: the compiler gives it no composable invoke.)
 */
internal class ElvetecThemeContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        content()
    }
}
