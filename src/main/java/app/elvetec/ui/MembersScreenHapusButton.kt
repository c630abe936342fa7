/*
 * Renders a "Hapus" text button that hides the given member in the store, sets hapus to null and
 * then calls onRosterChanged.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.data.Member
import app.elvetec.data.MemberStore

internal class MembersScreenHapusButton(
    private val memberStore: MemberStore,
    private val m: Member,
    private val onRosterChanged: () -> Unit,
    private val hapus: MutableState<Member?>
) {
    @Composable
    operator fun invoke() {
        // Hiding comes first, so onRosterChanged runs after the store has already been updated.
        TextButton(
            onClick = { memberStore.hide(m); hapus.value = null; onRosterChanged() },
            content = { Text("Hapus") }
        )
    }
}
