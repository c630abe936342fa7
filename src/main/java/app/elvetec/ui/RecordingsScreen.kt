/*
 * Recordings tab: lists finished videos from GalleryStore and groups of raw part files from
 * RecordingStore's folder, and runs play, share, delete, merge-to-MP4 and copy-to-folder on them.
 * refresh reloads both lists whenever perluMuatUlang changes or the set of active recordings
 * changes. busy marks a running job and hides group actions meanwhile. Copies go through one
 * folder-picker launcher: its queue is pindahBanyak in select mode, or else the item whose Uri is
 * in picked. While playing is set, only PlayerScreen is shown.
 */
package app.elvetec.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvetec.data.AppSettings
import app.elvetec.data.Member
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingGroup
import app.elvetec.record.RecordingRegistry
import app.elvetec.record.RecordingStore
import app.elvetec.subtitle.SubtitleProgress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Tab Rekaman: galeri, grup file mentah, pemutar, salin ke folder. */
@Composable
fun RecordingsScreen(onOpenVideo: (Uri) -> Unit, onPlayerActive: (Boolean) -> Unit, roster: List<Member>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { GalleryStore(ctx) }
    val rawStore = remember { RecordingStore(ctx) }
    val items = remember { mutableStateOf(emptyList<GalleryRec>()) }
    val groups = remember { mutableStateOf(emptyList<RecordingGroup>()) }
    val menu = remember { mutableStateOf(false) }
    // null when idle; otherwise a marker of the running job: a group key, "PILIH" for deleting
    // selected items, or "ALL" for deleting everything.
    val busy = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    // Select mode; pilih holds the Uri strings of ticked gallery items.
    val modePilih = remember { mutableStateOf(false) }
    val pilih = remember { mutableStateOf(emptySet<String>()) }
    val confirmDeleteAll = remember { mutableStateOf(false) }
    // Keys of opened cards; group keys and gallery Uri strings share this one set.
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    val playing = remember { mutableStateOf<GalleryRec?>(null) }
    // Copy progress: pindahJalan while copying, pindahPesan for the final message, pindahRec for a
    // single item (null for several), pindahBanyak for the multi-select queue, and pindahSelesai
    // as the count done.
    val pindahJalan = remember { mutableStateOf(false) }
    val pindahPesan = remember { mutableStateOf("") }
    val pindahRec = remember { mutableStateOf<GalleryRec?>(null) }
    val pindahBanyak = remember { mutableStateOf(emptyList<GalleryRec>()) }
    val pindahSelesai = remember { mutableStateOf(0) }
    // Seeded from settings and re-read on every picker result, so a setting changed in between is
    // used.
    val hapusAsli = remember { mutableStateOf(AppSettings(ctx).hapusSetelahPindah) }
    // Changing its value re-runs the load effect below; it is handed to PilihFolderCopy.
    val perluMuatUlang = remember { mutableStateOf(0) }
    // Uri rekaman yang menunggu pemilih folder (salin satu).
    val picked = remember { mutableStateOf<Uri?>(null) }
    // Collecting the registry recomposes the screen when recordings start or stop; liveKeys is
    // recomputed only then.
    val aktif = RecordingRegistry.items.collectAsState().value
    val liveKeys = remember(aktif) { RecordingRegistry.activeKeys() }

    // Reloads when either key changes, so the files of a just-finished recording appear without
    // user action.
    LaunchedEffect(perluMuatUlang.value, aktif) { refresh(store, rawStore, items, groups) }

    // Queue: the multi-select list if it has items, else the gallery item whose Uri equals picked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        val antre = pindahBanyak.value.ifEmpty { items.value.filter { it.uri == picked.value } }
        // A cancelled picker (tree null) or an empty queue clears pindahBanyak and starts nothing.
        if (tree == null || antre.isEmpty()) { pindahBanyak.value = emptyList(); return@rememberLauncherForActivityResult }
        // singleOrNull yields the item only for a one-item copy, so the card names the file; for
        // several it is null and the card shows a count.
        pindahRec.value = antre.singleOrNull()
        hapusAsli.value = AppSettings(ctx).hapusSetelahPindah
        // Progress is reset before pindahJalan turns on, so the card never shows a previous run's
        // numbers.
        pindahSelesai.value = 0
        pindahPesan.value = ""
        pindahJalan.value = true
        scope.launch {
            PilihFolderCopy(antre, ctx, tree, pindahSelesai, hapusAsli, store, pindahJalan, pindahPesan, pindahBanyak, perluMuatUlang)()
        }
    }

    // Leaving the tab (e.g. a notification opens another) brings the tab bar back.
    DisposableEffect(Unit) { onDispose { onPlayerActive(false) } }

    val rec = playing.value
    if (rec != null) {
        // Back closes the player instead of leaving the tab.
        BackHandler { playing.value = null }
        // Deleting from the player runs the same gallery delete and then closes the player;
        // fullscreen changes go to the caller via onPlayerActive.
        PlayerScreen(
            url = rec.uri.toString(),
            judul = rec.name.substringBeforeLast('.'),
            meta = metaRec(rec),
            onBack = { playing.value = null },
            onShare = { bagikan(ctx, rec) },
            onDelete = { GalleryRecAction(store, rec, note, rawStore, items, groups)(); playing.value = null },
            onFullscreenChange = onPlayerActive,
            subtitleName = rec.name,
        )
        // While a video plays, the list and the delete-all dialog are not composed.
        return
    }

    // Grup yang masih direkam disembunyikan.
    val tampilGrup = groups.value.filter { !masihLive(liveKeys, it.member, it.platform) }
    LazyColumn(Modifier.fillMaxSize().glassPanel(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)) {
        item {
            // The counts use the filtered groups, so groups still being recorded are left out.
            ScreenHeader("Rekaman", "${items.value.size} rekaman · ${tampilGrup.size} belum digabung") {
                Box {
                    CircleIcon(Icons.Filled.MoreVert, "Menu") { menu.value = true }
                    DropdownMenu(menu.value, { menu.value = false }) {
                        with(RecordingsMenuContent(scope, liveKeys, ctx, store, rawStore, groups, menu, busy, note, items, modePilih, confirmDeleteAll)) { Content() }
                    }
                }
            }
        }
        // A non-null name means a subtitle job exists; jeda switches the text to held, and persen
        // (0–100) is scaled to 0–1 for the bar.
        SubtitleProgress.nama?.let { n ->
            item {
                Text(if (SubtitleProgress.jeda) "Subtitle ditahan: $n" else "Membuat subtitle: $n · ${SubtitleProgress.persen}%", color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                LinearProgressIndicator({ SubtitleProgress.persen / 100f }, Modifier.fillMaxWidth().padding(vertical = 6.dp))
            }
        }
        // The spinner shows while busy is set; the note can stay after the job ends.
        if (busy.value != null || note.value.isNotEmpty()) item {
            if (busy.value != null) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp))
            if (note.value.isNotEmpty()) Text(note.value, color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
        }
        // The card stays after copying ends while pindahPesan holds the result, until
        // ResetPindahButton clears it.
        if (pindahJalan.value || pindahPesan.value.isNotEmpty()) item {
            Spacer(Modifier.height(8.dp))
            GlassCard {
                val target = pindahRec.value?.name ?: "${pindahBanyak.value.size} rekaman"
                Text(if (pindahJalan.value) "Menyalin $target… (${pindahSelesai.value} selesai)" else pindahPesan.value,
                    Modifier.padding(15.dp), color = Skin.Text)
                ResetPindahButton(pindahJalan, pindahPesan, pindahRec, pindahBanyak, modePilih, pilih).Content()
            }
        }
        if (modePilih.value) item {
            // Built from the current items, so ticked entries whose recording has gone drop out of
            // the count and the actions.
            val dipilih = items.value.filter { it.uri.toString() in pilih.value }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${dipilih.size} dipilih", Modifier.weight(1f), color = Skin.Text)
                // Fills the queue before opening the picker; disabled while a copy is running.
                TextButton({ pindahBanyak.value = dipilih; launcher.launch(null) }, enabled = dipilih.isNotEmpty() && !pindahJalan.value) { Text("Salin") }
                TextButton({
                    // busy is set before the launch, so the UI reflects the job at once.
                    busy.value = "PILIH"
                    scope.launch { deleteSelectedRecordings(dipilih, store, note, busy, modePilih, pilih, rawStore, items, groups) }
                }, enabled = dipilih.isNotEmpty()) { Text("Hapus", color = Skin.Danger) }
                TextButton({ keluarModePilih(modePilih, pilih) }) { Text("Batal") }
            }
        }
        if (tampilGrup.isNotEmpty()) item { Spacer(Modifier.height(12.dp)); SectionLabel("BELUM DIGABUNG") }
        // Rows are keyed by group key; the member in a group is sanitized, so roster names are
        // sanitized before comparing, with the raw member as fallback.
        items(tampilGrup, key = { it.key }) { g ->
            val nama = roster.firstOrNull { RecordingStore.sanitize(it.name) == g.member }?.name ?: g.member
            Box(Modifier.padding(bottom = 8.dp)) {
                GlassCard {
                    // Tapping the header toggles this group's key in expanded.
                    Column(Modifier.fillMaxWidth().clickable { expanded.value = expanded.value.toggle(g.key) }.padding(15.dp)) {
                        Text("$nama · ${g.platform}", color = Skin.Text)
                        Text(g.summary(), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                    }
                    // Actions are hidden while any job runs, so a second job cannot be started
                    // from here.
                    if (g.key in expanded.value && busy.value == null) {
                        SetDivider()
                        BarisAksi("Gabung jadi MP4", {
                            // busy is set synchronously before launching, so the actions vanish on
                            // the same frame.
                            busy.value = g.key
                            note.value = "Gabung ${g.member} (${g.parts} bagian)…"
                            scope.launch { exportGroup(ctx, g, note, busy, store, rawStore, items, groups) }
                        })
                        BarisAksi("Hapus file mentah", {
                            busy.value = g.key
                            scope.launch { deleteSourceFiles(g, busy, store, rawStore, items, groups) }
                        }, bahaya = true)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(12.dp)); SectionLabel("GALERI") }
        if (items.value.isEmpty()) item { Text("Belum ada rekaman di Galeri.", color = Skin.Dim) }
        // Keyed by Uri string; kunci is the same string used in pilih and expanded.
        items(items.value, key = { it.uri.toString() }) { r ->
            val kunci = r.uri.toString()
            Box(Modifier.padding(bottom = 8.dp)) {
                GlassCard {
                    Row(Modifier.fillMaxWidth().clickable {
                        // In select mode a tap toggles the tick; otherwise it opens the player and
                        // reports the Uri through onOpenVideo.
                        if (modePilih.value) pilih.value = pilih.value.toggle(kunci)
                        else { playing.value = r; onOpenVideo(r.uri) }
                    }.padding(horizontal = 15.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (modePilih.value) Checkbox(kunci in pilih.value, { pilih.value = pilih.value.toggle(kunci) })
                        Column(Modifier.weight(1f)) {
                            Text(r.name, color = Skin.Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(metaRec(r), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                        }
                        // The action menu is offered only outside select mode.
                        if (!modePilih.value) CircleIcon(Icons.Filled.MoreVert, "Aksi ${r.name}") { expanded.value = expanded.value.toggle(kunci) }
                    }
                    // Per-item actions show only outside select mode and only for an opened card.
                    if (!modePilih.value && kunci in expanded.value) {
                        SetDivider()
                        with(GlassCardContent({ bagikan(ctx, r) }, GalleryRecAction(store, r, note, rawStore, items, groups), "Hapus rekaman")) { Content() }
                        BarisAksi("Salin ke folder", GalleryRecLaunchAction(ctx, r, launcher, busy, note, picked))
                    }
                }
            }
        }
    }
    if (confirmDeleteAll.value) AlertDialog(
        onDismissRequest = { confirmDeleteAll.value = false },
        title = { Text("Hapus semua rekaman?") },
        text = { DeleteWarningText(groups, items) },
        confirmButton = {
            TextButton({
                // Closes the dialog and sets busy before launching, so the delete cannot be
                // confirmed twice.
                confirmDeleteAll.value = false
                busy.value = "ALL"
                scope.launch { deleteAllRecordings(groups, items, store, note, busy, expanded, rawStore) }
            }) { Text("Hapus semua", color = Skin.Danger) }
        },
        dismissButton = { TextButton({ confirmDeleteAll.value = false }) { Text("Batal") } },
    )
}

/**
 * Adds the key if absent, removes it if present, e.g. {"a"}.toggle("a") = {} and {}.toggle("a") =
 * {"a"}.
 */
private fun Set<String>.toggle(k: String) = if (k in this) this - k else this + k

/**
 * Size in bytes is divided by 1048576 for MB, e.g. 5242880 → "5.0 MB"; dateAdded is in seconds, so
 * ×1000 for Date, formatted with Indonesian month names.
 */
private fun metaRec(r: GalleryRec): String =
    "%.1f MB · %s".format(r.size / 1048576.0, SimpleDateFormat("d MMM yyyy HH:mm", Locale("id")).format(Date(r.dateAdded * 1000)))

private fun bagikan(ctx: Context, r: GalleryRec) {
    // The read-grant flag lets the receiving app open the content Uri.
    val kirim = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, r.uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(kirim, "Bagikan rekaman"))
}

/** Muat ulang rekaman galeri dan grup file mentah (tanpa sidecar .seq). */
internal fun refresh(store: GalleryStore, rawStore: RecordingStore, items: MutableState<List<GalleryRec>>, groups: MutableState<List<RecordingGroup>>) {
    items.value = store.list()
    // Only raw, ts and mp4 files count (case-insensitive), so other sidecar files are excluded; a
    // null listFiles gives no groups.
    groups.value = RecordingGroup.group(rawStore.dir.listFiles()?.filter { it.extension.lowercase() in setOf("raw", "ts", "mp4") }.orEmpty())
}

/**
 * Leaving select mode also clears the ticks, so they do not come back on re-entry.
 */
internal fun keluarModePilih(modePilih: MutableState<Boolean>, pilih: MutableState<Set<String>>) { modePilih.value = false; pilih.value = emptySet() }

/** Grup (member tersanitasi di nama file) masih direkam? [liveKeys] dari RecordingRegistry.activeKeys(). */
internal fun masihLive(liveKeys: Set<String>, member: String, platform: String): Boolean =
    liveKeys.any { RecordingStore.sanitize(it.substringBefore('|')).equals(member, true) && it.substringAfter('|').equals(platform, true) }

/** Hapus satu rekaman galeri, kabari lewat note, lalu muat ulang daftar. */
internal fun onGalleryRecAction(
    store: GalleryStore, rec: GalleryRec, note: MutableState<String>, rawStore: RecordingStore,
    items: MutableState<List<GalleryRec>>, groups: MutableState<List<RecordingGroup>>,
) {
    // The message depends on the delete result; the lists reload either way.
    note.value = if (store.delete(rec)) "Dihapus: ${rec.name}" else "Gagal menghapus ${rec.name}"
    refresh(store, rawStore, items, groups)
}

/** Salin satu rekaman: catat Uri-nya di [picked], lalu buka pemilih folder; hasilnya ditangani launcher layar. */
@Suppress("UNUSED_PARAMETER")
internal fun onGalleryRecLaunch(
    ctx: Context, rec: GalleryRec, launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    busy: MutableState<String?>, note: MutableState<String>, picked: MutableState<Uri?>,
) {
    // Refuses while any job runs, leaving a note; picked is set before launch so the launcher
    // callback can find the item.
    if (busy.value != null) { note.value = "Tunggu proses yang berjalan selesai"; return }
    picked.value = rec.uri
    launcher.launch(null)
}
