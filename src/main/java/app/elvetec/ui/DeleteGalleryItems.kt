package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore

/** Hapus semua item galeri lewat [store]; balik jumlah yang berhasil terhapus. */
internal suspend fun deleteGalleryItems(items: MutableState<List<GalleryRec>>, store: GalleryStore): Int {
  var n = 0
  // A throw or false from store.delete leaves n unchanged; the loop continues.
  items.value.forEach { if (runCatching { store.delete(it) }.getOrDefault(false)) n++ }
  return n
}
