/*
 * Opens a member's detail by storing the member in the caller's shared detail state.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.data.Member

private data class DetailOpen(private val m: Member, private val detail: MutableState<Member?>) : () -> Unit { override fun invoke() { detail.value = m } }

/**
 * Builds DetailOpen and invokes it at once, so detail.value becomes m during this call.
 */
internal fun setDetail(detail: MutableState<Member?>, m: Member) = DetailOpen(m, detail)()
