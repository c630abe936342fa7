/*
 * Deletes a recording group's files on the IO dispatcher, then clears busy and calls refresh with
 * both stores and lists.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hapus file grup di IO, kosongkan busy, lalu segarkan daftar. */
internal suspend fun deleteSourceFiles(
  group: RecordingGroup,
  busy: MutableState<String?>,
  store: GalleryStore,
  rawStore: RecordingStore,
  items: MutableState<List<GalleryRec>>,
  groups: MutableState<List<RecordingGroup>>,
) {
  // Each delete is caught separately, so one failure never stops the rest; results are ignored.
  withContext(Dispatchers.IO) { group.files.forEach { runCatching { it.delete() } } }
  // Runs only after every delete attempt returns.
  busy.value = null
  refresh(store, rawStore, items, groups)
}
