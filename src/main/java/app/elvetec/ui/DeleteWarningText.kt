/*
 * Builds the delete-all warning text from the current counts held in the two state lists.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.elvetec.record.GalleryRec
import app.elvetec.record.RecordingGroup

@Composable
internal fun DeleteWarningText(
    groupsState: MutableState<List<RecordingGroup>>,
    itemsState: MutableState<List<GalleryRec>>
) {
    // Sums each group's parts rather than counting groups, so groups with 2 and 3 parts give 5.
    val rawTotal = groupsState.value.sumOf { it.parts }
    val galTotal = itemsState.value.size
    Text(
        "$rawTotal file mentah dan $galTotal rekaman di Galeri akan dihapus " +
                "permanen. Tindakan ini tidak bisa dibatalkan."
    )
}
