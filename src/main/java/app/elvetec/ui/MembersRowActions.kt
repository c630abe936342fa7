/*
 * Builds the member row's action bar: an overflow menu opened through the shared `menu` flag and
 * an add button that raises `showingAdd`. Each enabled menu item builds a new Selection, passes it
 * to onChange and then closes the menu. The caller owns the selection and all three MutableState
 * flags, so this code only reads and flips them.
 */
package app.elvetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.elvetec.data.LicensePolicy
import app.elvetec.data.Selection
import app.elvetec.data.Tier

/**
 * allRecord and allNotif describe the current state for all of allKeys, and each bulk item sends
 * the opposite; for example, allRecord true calls setRecordAll(allKeys, false, tier) under the
 * label "Batal rekam semua".
 */
@Composable
private fun RowActions(
    sel: Selection, tier: Tier,
    allRecord: Boolean, allNotif: Boolean, allKeys: List<String>,
    onChange: (Selection) -> Unit,
    showingAdd: MutableState<Boolean>, showingTransfer: MutableState<Boolean>,
    menu: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The Box anchors the DropdownMenu to the top-left corner of the MoreVert icon.
        Box(contentAlignment = Alignment.TopStart) {
            CircleIcon(Icons.Filled.MoreVert, "Aksi lain") { menu.value = true }
            // Tapping outside resets menu through onDismissRequest, and each item's onClick also
            // sets it to false after it calls onChange.
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                // toggle auto-rekam
                DropdownMenuItem(
                    text = { recordLabel(sel) },
                    onClick = { onChange(sel.copy(autoRecordEnabled = !sel.autoRecordEnabled)); menu.value = false },
                    enabled = tier != Tier.NONE,
                )
                // Record All / Un-Record All
                val canRecAll = LicensePolicy.canRecordAll(tier)
                // When canRecAll is false the item is greyed out and its onClick never runs.
                DropdownMenuItem(
                    text = { recordAllLabel(allRecord) },
                    onClick = { onChange(sel.setRecordAll(allKeys, !allRecord, tier)); menu.value = false },
                    enabled = canRecAll,
                )
                // Notify All / Un-Notify All
                val canNotAll = LicensePolicy.canNotifyAll(tier)
                DropdownMenuItem(
                    text = { notifyAllLabel(allNotif) },
                    onClick = { onChange(sel.setNotifyAll(allKeys, !allNotif, tier)); menu.value = false },
                    enabled = canNotAll,
                )
                // Transfer Account
                DropdownMenuItem(
                    text = { Text("Transfer Account (segera)") },
                    onClick = { showingTransfer.value = true; menu.value = false },
                    enabled = false,
                )
            }
        }
        // This button only sets showingAdd; the caller decides what showing that state means.
        CircleIcon(Icons.Filled.Add, "Tambah akun") { showingAdd.value = true }
    }
}

/**
 * The label names the action a tap will take, so it is the opposite of the current
 * autoRecordEnabled.
 */
@Composable
private fun recordLabel(sel: Selection) = Text(if (sel.autoRecordEnabled) "Matikan rekam otomatis" else "Nyalakan rekam otomatis")

/**
 * all true means every key is already recorded, so the label offers to undo it.
 */
@Composable
private fun recordAllLabel(all: Boolean) = Text(if (all) "Batal rekam semua" else "Rekam semua")

@Composable
private fun notifyAllLabel(all: Boolean) = Text(if (all) "Matikan notif semua" else "Notif semua")
