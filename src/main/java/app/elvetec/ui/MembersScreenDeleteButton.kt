/*
 * A composable button object that, on click, marks its member for deletion and closes that
 * member's open detail.
 */
package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.data.Member

/**
 * Both states belong to the caller, and this button only writes to them.
 */
private data class DeleteButton(private val m: Member, private val hapus: MutableState<Member?>, private val detail: MutableState<Member?>) : @Composable () -> Unit { @Composable override fun invoke() {
    TextButton(onClick = { hapus.value = m; detail.value = null }) { Text("Hapus manual (segera)") }
} }
