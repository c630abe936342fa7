/*
 * Shows a Tutup button that clears the move message and both the single and batch move targets,
 * then leaves selection mode through keluarModePilih.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec

/** Tombol reset state pindah; hanya tampil saat pemindahan tidak sedang berjalan. */
internal class ResetPindahButton(
    private val pindahJalan: MutableState<Boolean>,
    private val pindahPesan: MutableState<String>,
    private val pindahRec: MutableState<GalleryRec?>,
    private val pindahBanyak: MutableState<List<GalleryRec>>,
    private val modePilih: MutableState<Boolean>,
    private val pilih: MutableState<Set<String>>,
) {
    @Composable
    fun Content() {
        // The button is hidden while pindahJalan is true, so the states of a running move cannot
        // be cleared from here.
        if (!pindahJalan.value) {
            TextButton(
                onClick = {
                    pindahPesan.value = ""
                    pindahRec.value = null
                    pindahBanyak.value = emptyList()
                    keluarModePilih(modePilih, pilih)
                },
                content = { Text("Tutup") },
            )
        }
    }
}
