package app.elvetec.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.elvetec.data.EksporManual
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore

/**
 * Salin tiap entri ke folder tujuan dan kumpulkan yang gagal; bila hapusAsli dicentang,
 * entri yang berhasil disalin dihapus dari galeri.
 */
internal suspend fun copyToFolder(
    antre: List<GalleryRec>,
    ctx: Context,
    uriTree: Uri,
    pindahSelesai: MutableState<Int>,
    hapusAsli: MutableState<Boolean>,
    store: GalleryStore,
): List<String> {
    val gagal = mutableListOf<String>()
    val sukses = mutableListOf<GalleryRec>()
    for (rec in antre) {
        var alasan = ""
        // The callback may set a failure reason; a null result means the copy failed.
        val hasil = EksporManual.salin(ctx, uriTree, rec.uri, rec.name) { alasan = it }
        // When no reason is given, the file name is reported instead.
        if (hasil == null) gagal += alasan.ifBlank { rec.name } else sukses += rec
        // Counts failures as well as successes, so the counter ends at antre.size.
        pindahSelesai.value += 1
    }
    // Originals are deleted only after all copies finish; delete errors are ignored and not
    // reported.
    if (hapusAsli.value && sukses.isNotEmpty()) { for (rec in sukses) runCatching { store.delete(rec) } }
    return gagal
}
