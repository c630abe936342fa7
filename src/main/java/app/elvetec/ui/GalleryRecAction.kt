/*
 * Holds one gallery record together with its store and UI state holders as a no-argument function
 * object, so a caller expecting a plain callback can run the record's action later.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore

/** Aksi untuk satu item galeri; meneruskan nilai yang ditangkap ke [onGalleryRecAction]. */
internal class GalleryRecAction(
  private val store: GalleryStore,
  private val rec: GalleryRec,
  private val note: MutableState<String>,
  private val rawStore: RecordingStore,
  private val items: MutableState<List<GalleryRec>>,
  private val groups: MutableState<List<RecordingGroup>>,
) : () -> Unit {
  /**
   * The state holders themselves are passed, not their values, so the callee can read their
   * current contents at invocation time.
   */
  override operator fun invoke() = onGalleryRecAction(store, rec, note, rawStore,
      items, groups)
}
