/*
 * Renders a member roster that is filtered first by a case-insensitive text query over four member
 * fields, then by a chip choice checked against the record set of the Selection. The Selection is
 * never changed in place: each switch builds a new Selection through its own methods and passes it
 * to onChange, so a switch only moves once the caller passes that value back as sel. Member adds
 * go through a MemberStore that is remembered for the screen, and onDone tells the caller after an
 * add or a finished transfer. The detail, delete, transfer and add dialogs at the end are shown
 * from nullable or boolean state, and the delete confirmation gets its button from
 * MembersScreenHapusButton. AddMemberDialog collects a name and one username per platform, then
 * calls the suspend MemberStore.add extension, which resolves them off the main thread before
 * saving.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.elvetec.data.Member
import app.elvetec.data.MemberStore
import app.elvetec.data.Selection
import app.elvetec.data.Tier
import app.elvetec.net.Lookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Roster screen: search, filter chips and per-member record / live-notify toggles.
@Composable
fun MembersScreen(
    roster: List<Member>,
    sel: Selection,
    tier: Tier,
    onChange: (Selection) -> Unit,
    onDone: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // remember has no keys here, so the store is built once while the screen stays in composition,
    // and each recomposition reuses that same instance.
    val store = remember { MemberStore(ctx) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }
    var showRosterTransfer by remember { mutableStateOf(false) }
    // This runs on every recomposition. A blank or whitespace-only query keeps every member, and
    // matching ignores case, so the query "ab" keeps a member named "Abby".
    val shown = roster.filter {
        query.isBlank() ||
            it.name.contains(query, true) ||
            it.idnUser.contains(query, true) ||
            it.showroomKey.contains(query, true) ||
            it.tiktokUser.contains(query, true)
    }
    var menuOpen by remember { mutableStateOf(false) }
    // The MutableState holder is kept along with the delegate because the holder itself is passed
    // to MembersScreenItemContent, and writes through either one update the same detail value.
    val detailState = remember { mutableStateOf<Member?>(null) }
    var detail by detailState
    // As with detailState, the holder is passed on, here to MembersScreenHapusButton, while hapus
    // reads and writes the same state.
    val hapusState = remember { mutableStateOf<Member?>(null) }
    var hapus by hapusState
    // This is recomputed only when the roster key changes, and is otherwise reused across
    // recompositions.
    val ids = remember(roster) { roster.map { it.idnUser } }
    // all() on an empty list is true, so the isNotEmpty guard keeps the bulk switch off when there
    // are no members. With ids [a, b] and record {a}, allOn is false. allNotify is true whenever
    // notifyAll is set, whatever the ids are.
    val allOn = ids.isNotEmpty() && ids.all { it in sel.record }
    val allNotify = sel.notifyAll || (ids.isNotEmpty() && ids.all { it in sel.notify })

    Column(Modifier.fillMaxSize().glassPanel().padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(6.dp))
        // Only roster ids are counted, so an id in sel.record that isn't in the roster doesn't
        // raise the count.
        val recCount = ids.count { it in sel.record }
        ScreenHeader("Akun", "${roster.size} akun \u00B7 $recCount direkam") {
            // Header menu: add / transfer roster and bulk toggles
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = null) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each menu item closes the menu before it raises its dialog flag, so the
                    // dropdown doesn't stay expanded under the dialog.
                    DropdownMenuItem(text = { Text("Tambah akun") }, onClick = { menuOpen = false; showAdd = true })
                    DropdownMenuItem(text = { Text("Impor / ekspor") }, onClick = { menuOpen = false; showRosterTransfer = true })
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Rekam otomatis", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                        // The switch is disabled only for Tier.NONE, so on BASIC it still calls
                        // setRecordAll, with the tier passed along.
                        Switch(checked = allOn, onCheckedChange = { c -> onChange(sel.setRecordAll(ids, c, tier)) }, enabled = tier != Tier.NONE)
                    }
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Notifikasi live", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium)
                        // Checked follows allNotify, so this switch shows on whenever notifyAll is
                        // set, even for a roster with no members.
                        Switch(checked = allNotify, onCheckedChange = { c -> onChange(sel.setNotifyAll(ids, c, tier)) }, enabled = tier != Tier.NONE)
                    }
                }
            }
        }
        GlassSearchField(
            query, { query = it }, "Cari nama atau ID",
            leading = Icons.Filled.Search,
            trailing = {
                if (query.isNotBlank()) {
                    // The clear button appears only while the query has non-blank text. Clearing
                    // the query brings back the full search result at once.
                    IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Close, contentDescription = null) }
                }
            },
        )
        Spacer(Modifier.height(12.dp))
        // This notice is shown for BASIC only. The bulk switches stay enabled on that tier.
        if (tier == Tier.BASIC) {
            Text("Rekam massal hanya untuk lisensi Pro.", color = Skin.Dim,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp))
        }

        // The chip index is 0 for all members, 1 for recorded and 2 for not recorded. Any other
        // value falls into the else branch below, which shows everything.
        var chip by remember { mutableStateOf(0) }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            GlassChip(chip == 0, { chip = 0 }, "Semua")
            // This count covers the whole roster, not the search result, so while a query is
            // active it can be larger than the number of rows shown under this chip.
            GlassChip(chip == 1, { chip = 1 }, "Direkam ${ids.count { it in sel.record }}")
            GlassChip(chip == 2, { chip = 2 }, "Tidak")
        }
        Spacer(Modifier.height(14.dp))

        // The chip filter is applied on top of the search filter. For example, the query "ab" with
        // chip 2 keeps only matching members whose id is not in sel.record.
        val list = when (chip) {
            1 -> shown.filter { it.idnUser in sel.record }
            2 -> shown.filter { it.idnUser !in sel.record }
            else -> shown
        }
        // The empty message depends on the roster, not on which filter emptied the list. A
        // non-empty roster that the chip filters out entirely gets the same "no match" text as a
        // failed search.
        if (list.isEmpty()) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(if (roster.isEmpty()) "Belum ada akun" else "Tidak ada yang cocok", color = Skin.Text,
                    style = MaterialTheme.typography.titleMedium)
                Text(if (roster.isEmpty()) "Tekan + untuk menambah akun pertama" else "Coba kata kunci lain",
                    modifier = Modifier.padding(top = 4.dp), color = Skin.Muted,
                    style = MaterialTheme.typography.bodySmall)
            }
        } else {
            // weight(1f) lets the list take the height that is left in the column, so the bottom
            // spacer stays visible under a long list.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Skin.Panel)
            ) {
            LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn keys must be unique, so two members sharing an idnUser would break
                // the list. Keying by id keeps each row's state with its member when filtering
                // reorders rows.
                // Tapping a row opens the member's detail dialog
                items(list.size, MembersScreenItemKey({ it.idnUser }, list),
                    MembersScreenItemContentType(MembersScreenDefaultContentType, list)) { i ->
                    MembersScreenItemContent(list, sel, detailState, tier, onChange)(this, i)
                }
            }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    // m is the member captured when the dialog opened, while the switches read sel live on each
    // recomposition. Delete sets hapus before it clears detail, so the confirmation dialog takes
    // over from the detail dialog.
    detail?.let { m ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = { TextButton(onClick = { detail = null }) { Text("Tutup") } },
            dismissButton = { TextButton(onClick = { hapus = m; detail = null }) { Text("Hapus") } },
            title = { Text(m.name) },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Rekam otomatis", modifier = Modifier.weight(1f))
                        // This uses the same enabled rule as the bulk switch, and the tier is
                        // passed so that toggleRecord can apply its own tier handling.
                        Switch(
                            checked = m.idnUser in sel.record,
                            onCheckedChange = { onChange(sel.toggleRecord(m.idnUser, tier)) },
                            enabled = tier != Tier.NONE,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Notifikasi live", modifier = Modifier.weight(1f))
                        // Unlike the record switch, this passes the roster ids and not the tier.
                        // It shows on whenever notifyAll is set, even if this id isn't in
                        // sel.notify.
                        Switch(
                            checked = sel.notifyAll || m.idnUser in sel.notify,
                            onCheckedChange = { onChange(sel.toggleNotifyOne(m.idnUser, ids)) },
                            enabled = tier != Tier.NONE,
                        )
                    }
                    // IDN ids starting with sr_/tt_ are placeholders for other platforms
                    val lines = buildList {
                        // A blank idnUser adds no IDN line. A member whose id is "sr_1" and whose
                        // other two fields are blank produces no lines at all.
                        if (m.idnUser.isNotBlank() && !m.idnUser.startsWith("sr_") && !m.idnUser.startsWith("tt_"))
                            add("IDN \u00B7 ${m.idnUser}")
                        if (m.showroomKey.isNotBlank()) add("SHOWROOM \u00B7 ${m.showroomKey}")
                        if (m.tiktokUser.isNotBlank()) add("TikTok \u00B7 @${m.tiktokUser}")
                    }
                    // The details text is left out entirely when no platform line was built.
                    if (lines.isNotEmpty()) {
                        Text(lines.joinToString("\n"), color = Skin.Dim,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 10.dp))
                    }
                }
            },
        )
    }

    // The confirm button comes from MembersScreenHapusButton, which gets the store, the member,
    // onDone and the hapusState holder. That call returns a composable lambda, which is invoked
    // here at once.
    hapus?.let { m ->
        AlertDialog(
            onDismissRequest = { hapus = null },
            confirmButton = {
                MembersScreenHapusButton(store, m, onDone, hapusState)()
            },
            dismissButton = { TextButton(onClick = { hapus = null }) { Text("Batal") } },
            title = { Text("Hapus akun?") },
            text = {
                Text("\u201C${m.name}\u201D akan dihapus dari daftar. Rekaman yang sudah ada tidak terpengaruh.")
            },
        )
    }

    // Dismissing only hides the dialog. The second callback also calls onDone so the caller can
    // react to a completed transfer.
    if (showRosterTransfer) {
        RosterTransferDialog(roster, { showRosterTransfer = false }, { showRosterTransfer = false; onDone() })
    }

    if (showAdd) {
        // The remembered store is passed in so that the dialog saves through the same instance as
        // the screen. A successful add hides the dialog and then calls onDone.
        AddMemberDialog({ showAdd = false }, { showAdd = false; onDone() }, store)
    }
}

/**
 * Holds its own name, platform rows, progress message and busy flag. The rows start empty, so
 * nothing can be saved until at least one platform has been added and filled in.
 */
@Composable
private fun AddMemberDialog(onDismiss: () -> Unit, onAdded: () -> Unit, store: MemberStore) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Each platform appears at most once, because the picker below offers only platforms that
    // aren't already in rows.
    var rows by remember { mutableStateOf<List<SocialInput>>(emptyList()) }
    var menuOpen by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Blank rows are dropped before saving. With IDN "abc" and TIKTOK "", only the IDN row is
    // kept, and Save needs a non-blank name and at least one kept row.
    val filled = rows.filter { it.value.isNotBlank() }
    val taken = rows.map { it.platform }.toSet()
    // busy is set before the coroutine starts, which disables Save and blocks a second tap from
    // launching a duplicate add. msg then becomes the string returned by store.add.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                busy = true; msg = "Menyimpan…"
                scope.launch { msg = store.add(name, filled, onAdded); busy = false }
            }, enabled = !busy && name.isNotBlank() && filled.isNotEmpty()) { Text(if (busy) "Menyimpan…" else "Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text("Tambah akun") },
        text = {
            // Name + one row per social platform, added via the "+" picker.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nama") }, placeholder = { Text("Nama akun") }, singleLine = true)
                // Header: label + "+" picker to add a platform row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (rows.isEmpty()) "Belum ada sosmed" else "Sosmed", Modifier.weight(1f), color = Skin.Muted,
                        style = MaterialTheme.typography.bodySmall)
                    Box {
                        IconButton(onClick = { menuOpen = true }) { Text("+") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Once every platform has been added, this filter leaves the menu with
                            // no items.
                            Social.entries.filter { it !in taken }.forEach { p ->
                                DropdownMenuItem(text = { Text(p.name) }, onClick = {
                                    rows = rows + SocialInput(p); menuOpen = false
                                })
                            }
                        }
                    }
                }
                // Each added platform: username field labelled with its platform
                rows.forEach { r ->
                    OutlinedTextField(r.value, { v ->
                        rows = rows.map { if (it.platform == r.platform) it.copy(value = v) else it }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(r.platform.name) },
                    placeholder = { Text("Username") },
                    singleLine = true)
                }
                // The hint appears only after at least one platform row exists.
                if (rows.isNotEmpty())
                    Text("Kosongkan kolom yang tidak dipakai — tidak ikut disimpan.", color = Skin.Dim,
                        style = MaterialTheme.typography.labelSmall)
                // msg holds the progress text, the not-found text, or the note returned after a
                // successful lookup.
                if (msg.isNotBlank()) Text(msg, color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** Cari tiap sosmed yang diisi lewat Lookup lalu simpan sebagai satu member. Return pesan untuk dialog. */
private suspend fun MemberStore.add(name: String, rows: List<SocialInput>, onAdded: () -> Unit): String {
    // isi returns the value for a platform, or "" when that platform has no row. Since only filled
    // rows are passed in, any platform that was left blank arrives as "".
    fun isi(p: Social) = rows.firstOrNull { it.platform == p }?.value.orEmpty()
    // A new Lookup is created for each call, and the same instance both resolves the usernames and
    // builds the Member.
    val lookup = Lookup()
    // resolve runs on the IO dispatcher. A null result returns early, so nothing is stored,
    // onAdded is not called and the dialog stays open for editing.
    val r = withContext(Dispatchers.IO) { lookup.resolve(isi(Social.IDN), isi(Social.SHOWROOM), isi(Social.TIKTOK)) }
        ?: return "Akun tidak ditemukan — periksa username/link."
    // A call with one Member argument resolves to MemberStore's own add, not to this
    // three-parameter extension. The name is trimmed before the Member is built.
    add(lookup.toMember(r, name.trim()))
    // onAdded runs only after the member has been stored, and the lookup's note is then returned
    // as the message.
    onAdded()
    return r.note
}
