package app.elvetec.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingExporter
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Gabung file grup di IO, tulis hasilnya ke note, kosongkan busy, lalu segarkan daftar. */
internal suspend fun exportGroup(
  ctx: Context,
  group: RecordingGroup,
  note: MutableState<String>,
  busy: MutableState<String?>,
  store: GalleryStore,
  rawStore: RecordingStore,
  items: MutableState<List<GalleryRec>>,
  groups: MutableState<List<RecordingGroup>>,
) {
  // A null uri from exportMerged is reported in note as a failure rather than thrown.
  val uri = withContext(Dispatchers.IO) { mergeGroup(ctx, group) }
  note.value = if (uri != null) "Selesai — masuk Galeri" else "Gagal menggabung"
  // Cleared before refresh, so a throw there cannot leave busy set.
  busy.value = null
  refresh(store, rawStore, items, groups)
}

/** Satu grup untuk "gabung semua" (RecordingsMenuContent); null = gagal. */
internal suspend fun mergeGroup(ctx: Context, g: RecordingGroup): Uri? {
    // Merges all of the group's files into one export and returns its Uri.
    return RecordingExporter(ctx).exportMerged(g.files, g.member, g.platform)
}
