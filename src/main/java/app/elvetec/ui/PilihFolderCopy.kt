/*
 * Copies the queued gallery recordings to the chosen folder tree on the IO dispatcher, then
 * updates shared Compose state with the outcome. The copy helper returns a list of failure
 * messages, and its size compared with the queue size picks the summary text. Afterwards the
 * running flag is cleared, the multi-selection is emptied and a reload counter is bumped.
 */
package app.elvetec.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Salin antrean rekaman di IO, lalu tampilkan ringkasan hasilnya dan
 * minta daftar dimuat ulang.
 */
internal class PilihFolderCopy(
    private val antre: List<GalleryRec>,
    private val ctx: Context,
    private val uriTree: Uri,
    private val pindahSelesai: MutableState<Int>,
    private val hapusAsli: MutableState<Boolean>,
    private val store: GalleryStore,
    private val pindahJalan: MutableState<Boolean>,
    private val pindahPesan: MutableState<String>,
    private val pindahBanyak: MutableState<List<GalleryRec>>,
    private val perluMuatUlang: MutableState<Int>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val gagal = withContext(Dispatchers.IO) {
            copyToFolder(antre, ctx, uriTree, pindahSelesai, hapusAsli, store)
        }
        // Runs only after the IO copy has returned, so the running flag never drops while files
        // are still being written.
        pindahJalan.value = false
        // With 3 queued and 1 failure the message reads "2 tersalin, 1 gagal: " plus that failure;
        // only the first failure text is ever shown.
        pindahPesan.value = if (gagal.isEmpty() && antre.size == 1) {
            if (hapusAsli.value) "Tersalin. Rekaman asli sudah dihapus dari galeri."
            else "Tersalin ke folder tujuan."
        } else if (gagal.isEmpty()) {
            if (hapusAsli.value) "${antre.size} rekaman tersalin. Aslinya sudah dihapus dari galeri."
            else "${antre.size} rekaman tersalin ke folder tujuan."
        } else if (gagal.size == antre.size) {
            "Gagal menyalin. ${gagal.first()}"
        } else {
            "${antre.size - gagal.size} tersalin, ${gagal.size} gagal: ${gagal.first()}"
        }
        pindahBanyak.value = emptyList()
        // Incrementing gives every finish a new value, so observers reload even after repeated
        // copies.
        perluMuatUlang.value++
    }
}
