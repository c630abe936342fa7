/*
 * Deletes the chosen gallery recordings on the IO dispatcher, reports how many succeeded, then
 * leaves selection mode and reloads the lists.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState

import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSelectedRecordings(
    dipilih: List<GalleryRec>,
    store: GalleryStore,
    noteState: MutableState<String>,
    busyState: MutableState<String?>,
    modePilihState: MutableState<Boolean>,
    pilihState: MutableState<Set<String>>,
    rawStore: RecordingStore,
    itemsState: MutableState<List<GalleryRec>>,
    groupsState: MutableState<List<RecordingGroup>>
) {
    // A failing delete counts as not deleted
    val n = withContext(Dispatchers.IO) {
        // Only calls returning true are counted; for example, three chosen where one returns false
        // and one throws gives n = 1.
        dipilih.count { runCatching { store.delete(it) }.getOrDefault(false) }
    }
    noteState.value = "Dihapus: $n rekaman"
    // Busy is cleared only after every delete has run.
    busyState.value = null
    keluarModePilih(modePilihState, pilihState)
    refresh(store, rawStore, itemsState, groupsState)
}
