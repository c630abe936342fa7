/*
 * Deletes all raw recording files and all Galeri recordings off the main thread, then posts a
 * result note, clears the busy and expanded states and reloads both lists through refresh.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState

import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAllRecordings(
    groupsState: MutableState<List<RecordingGroup>>,
    itemsState: MutableState<List<GalleryRec>>,
    store: GalleryStore,
    noteState: MutableState<String>,
    busyState: MutableState<String?>,
    expandedState: MutableState<Set<String>>,
    rawStore: RecordingStore
) {
    // The two IO blocks run one after the other, so gallery deletion starts only after the raw
    // count is back.
    val nRaw = withContext(Dispatchers.IO) { deleteGroupFiles(groupsState) }
    val nGal = withContext(Dispatchers.IO) { deleteGalleryItems(itemsState, store) }
    noteState.value = "Dihapus: $nRaw file mentah, $nGal rekaman Galeri"
    busyState.value = null
    expandedState.value = emptySet()
    refresh(store, rawStore, itemsState, groupsState)
}
