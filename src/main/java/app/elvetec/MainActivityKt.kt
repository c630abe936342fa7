@file:JvmName("MainActivityKt")

package app.elvetec

import androidx.compose.runtime.Composable
import app.elvetec.ui.ElvetecTheme

/**
 * Tema utama + layar Rekam.
 */
@Composable
fun App() {
    // Wrapped in ElvetecTheme so the screen reads its theme values.
    ElvetecTheme {
        MainRecordScreen()
    }
}
