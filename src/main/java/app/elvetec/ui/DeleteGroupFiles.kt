package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.record.RecordingGroup

/** Hapus semua file dari semua grup di disk; balik jumlah yang berhasil terhapus. */
internal suspend fun deleteGroupFiles(groups: MutableState<List<RecordingGroup>>): Int {
  var n = 0
  // A throw or a false from delete is not counted.
  groups.value.forEach { g -> g.files.forEach { f -> if (runCatching { f.delete() }.getOrDefault(false)) n++ } }
  return n
}
