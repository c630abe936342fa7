/*
 * Builds the overflow menu of the recordings screen out of Compose states owned by the caller, so
 * every click only writes those states or launches work in the given scope. Each item first sets
 * menu to false to close the menu. The selection and delete-all items just raise modePilih or
 * confirmDeleteAll for the screen to act on. The merge item runs a coroutine that sets busy to
 * "ALL", reports progress in note and clears busy when it finishes.
 */
package app.elvetec.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Isi menu overflow di layar Rekaman.
 */
internal class RecordingsMenuContent(
    private val scope: CoroutineScope,
    private val liveKeys: Set<String>,
    private val ctx: Context,
    private val store: GalleryStore,
    private val rawStore: RecordingStore,
    private val groups: MutableState<List<RecordingGroup>>,
    private val menu: MutableState<Boolean>,
    private val busy: MutableState<String?>,
    private val note: MutableState<String>,
    private val items: MutableState<List<GalleryRec>>,
    private val modePilih: MutableState<Boolean>,
    private val confirmDeleteAll: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope, so it can only be called where a column receiver is in scope.
     */
    @Composable
    fun ColumnScope.Content() {
        // The merge item is shown only while at least one recording group exists.
        if (groups.value.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text("Gabung semua live") },
                onClick = {
                    menu.value = false
                    busy.value = "ALL"
                    scope.launch {
                        // Live yang masih berjalan dilewati, sisanya digabung satu per satu.
                        val skip = mutableListOf<RecordingGroup>()
                        val merge = mutableListOf<RecordingGroup>()
                        for (grp in groups.value) {
                            // groups.value is read once for this loop; each group goes to skip
                            // when masihLive reports its member and platform as live, and to merge
                            // otherwise.
                            if (masihLive(liveKeys, grp.member, grp.platform)) skip += grp else merge += grp
                        }
                        var ok = 0
                        for (grp in merge) {
                            note.value = "Gabung ${grp.member} (${grp.parts} bagian)…"
                            // mergeGroup runs on Dispatchers.IO; any non-null result adds one to
                            // ok, while null counts as a failure.
                            val merged = withContext(Dispatchers.IO) { mergeGroup(ctx, grp) }
                            if (merged != null) ok++
                            refresh(store, rawStore, items, groups)
                        }
                        // For example, three groups with one still live and one failed merge give
                        // "Selesai 1/2 live · 1 dilewati (masih live)".
                        note.value = when {
                            merge.isEmpty() -> "${skip.size} live masih berjalan — tunggu selesai"
                            skip.isEmpty() -> "Selesai $ok/${merge.size} live → Galeri"
                            else -> "Selesai $ok/${merge.size} live · ${skip.size} dilewati (masih live)"
                        }
                        busy.value = null
                        refresh(store, rawStore, items, groups)
                    }
                },
            )
        }
        DropdownMenuItem(
            text = { Text("Pilih rekaman") },
            onClick = {
                menu.value = false
                modePilih.value = true
            },
        )
        DropdownMenuItem(
            text = { Text("Hapus semua", color = Skin.Danger) },
            onClick = {
                menu.value = false
                confirmDeleteAll.value = true
            },
        )
    }
}
