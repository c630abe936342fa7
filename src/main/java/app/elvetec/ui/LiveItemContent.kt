/*
 * Draws the lazy-list row for the live entry at an index. It reads the current gate snapshot from
 * shared state, looks up the matching roster member and passes both to LiveRow with the
 * sesiTiktokAda flag.
 */
package app.elvetec.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.elvetec.data.LiveEntry
import app.elvetec.data.Member
import app.elvetec.record.RecordGate

internal class LiveItemContent(
    private val items: List<LiveEntry>,
    private val roster: List<Member>,
    private val sesiTiktokAda: Boolean,
    private val gateState: MutableState<RecordGate.Snapshot>,
    private val detailState: MutableState<LiveEntry?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Reading gateState.value during composition makes this row recompose when the snapshot
        // changes.
        val snapshot = gateState.value
        // Roster member whose IDN user matches the entry, ignoring case
        val member = roster.firstOrNull { m -> m.idnUser.equals(entry.memberKey, ignoreCase = true) }
        // The member is null when no roster entry matches. A row callback stores its entry in
        // detailState, so that entry is visible to any code that shares this state.
        LiveRow(entry, snapshot, member, sesiTiktokAda) { detailState.value = it }
    }
}
