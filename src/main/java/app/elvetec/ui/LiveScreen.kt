/*
 * Shows which accounts are live and lets the user open a stream or choose to record an account.
 * While the screen is composed, an effect keyed on roster loops every 30 seconds, refreshing the
 * monitor flag, the TikTok session flag, a RecordGate snapshot loaded on the IO dispatcher, and
 * the live list from LiveRepository. The list and snapshot go to LiveItemContent for the rows. A
 * non-null notifyTargetId replaces the list with PlayerScreen. Tapping a row sets detail, which
 * opens a dialog with the record switch and the stop and open-room actions.
 */
package app.elvetec.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.elvetec.data.AppSettings
import app.elvetec.data.LiveEntry
import app.elvetec.data.LiveRepository
import app.elvetec.data.Member
import app.elvetec.data.Selection
import app.elvetec.data.Tier
import app.elvetec.monitor.MonitorStatus
import app.elvetec.net.TiktokApi
import app.elvetec.net.TiktokSession
import app.elvetec.record.RecordGate
import app.elvetec.record.RecordingRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** URL yang bisa diputar: SHOWROOM lewat recordUrl, lainnya url. */
private fun LiveEntry.playUrl() = if (platform == "SHOWROOM") recordUrl else url

/** "PLATFORM · judul", tanpa judul kosong. */
private fun LiveEntry.keterangan() = listOf(platform, title).filter { it.isNotBlank() }.joinToString(" · ")

/** Tab Live: siapa yang sedang live, alasan rekam, dan room yang dibuka. */
@Composable
fun LiveScreen(
    roster: List<Member>,
    notifyTargetId: String?,
    activeSelection: Selection,
    tier: Tier,
    onSelectionChange: (Selection) -> Unit,
    onNavigateToRoom: (String) -> Unit,
    onLeaveRoom: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val ctx = LocalContext.current
    // null means not loaded yet, which differs from an empty list meaning nobody is live.
    val items = remember { mutableStateOf<List<LiveEntry>?>(null) }
    // Set by a failed fetch and cleared by the next success; while true the error text shows even
    // if older items are kept.
    val gagal = remember { mutableStateOf(false) }
    // Empty placeholder snapshot until the first loop pass replaces it.
    val gate = remember { mutableStateOf(RecordGate.Snapshot(false, emptySet(), 0, null)) }
    val detail = remember { mutableStateOf<LiveEntry?>(null) }
    val settings = remember { AppSettings(ctx) }
    // Read once here, then re-read on every loop pass, so a change made in Settings shows within
    // about 30 seconds.
    val monitorOn = remember { mutableStateOf(MonitorStatus.wanted(ctx)) }
    val sesiTiktokAda = remember { mutableStateOf(settings.tiktokSession.isNotBlank()) }
    // Menyegarkan daftar selama tab ini tampil; keluar dari komposisi menghentikannya.
    LaunchedEffect(roster) {
        // The session is passed as a lambda that reads settings.tiktokSession when invoked, not as
        // a fixed value.
        val repo = LiveRepository(roster, tiktok = TiktokApi { TiktokSession.header(settings.tiktokSession) })
        // Runs until the effect is cancelled: when the screen leaves composition, or when roster
        // changes, which also rebuilds repo.
        while (true) {
            monitorOn.value = MonitorStatus.wanted(ctx)
            sesiTiktokAda.value = settings.tiktokSession.isNotBlank()
            // LiveSnapshotLoader is the block given to withContext, so the snapshot is built off
            // the main thread.
            gate.value = withContext(Dispatchers.IO, LiveSnapshotLoader(ctx))
            // On failure the previous items stay and only gagal is set.
            runCatching { repo.fetch() }
                .onSuccess { items.value = it; gagal.value = false }
                .onFailure { gagal.value = true }
            // Waits 30 s after each pass finishes, so a slow fetch stretches the full cycle beyond
            // 30 s.
            delay(30_000)
        }
    }

    val room = notifyTargetId
    if (room != null) {
        // Matches on playUrl, so for SHOWROOM the room is compared with recordUrl; no match, or a
        // list not loaded yet, falls back to "Live".
        val e = items.value?.firstOrNull { it.playUrl() == room }
        PlayerScreen(
            url = room,
            judul = e?.memberName ?: "Live",
            meta = e?.keterangan() ?: "Live",
            onBack = onLeaveRoom,
            onShare = {
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, room), "Bagikan"
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
        )
        // The effect above was composed before this return, so refreshing continues while the room
        // is open; the list and dialog are not drawn.
        return
    }

    val list = items.value
    Column(Modifier.fillMaxSize().glassPanel().padding(horizontal = 16.dp)) {
        // Shows "Memuat…" until the first successful fetch.
        ScreenHeader("Live", if (list == null) "Memuat…" else "${list.size} sedang live") {}
        if (!monitorOn.value) Petunjuk("Monitor mati — nyalakan di Setelan", onOpenSettings)
        if (!sesiTiktokAda.value) Petunjuk("Sesi TikTok belum diisi — atur di Setelan", onOpenSettings)
        // Order matters: a failure wins over loading, loading over empty, and only a non-empty
        // list is drawn.
        when {
            gagal.value -> Kosong("Gagal memuat daftar live. Periksa koneksi.")
            list == null -> Kosong("Memuat daftar live…")
            list.isEmpty() -> Kosong("Belum ada member yang live.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The row renderer is built once per list and then called with each index.
                val row = LiveItemContent(list, roster, sesiTiktokAda.value, gate, detail)
                items(list.size) { row(this, it) }
            }
        }
    }

    detail.value?.let { e ->
        val aktif by RecordingRegistry.items.collectAsState()
        // Reading aktif makes the dialog recompose when recordings start or stop; the check
        // matches on member name and platform.
        val isRec = aktif.isNotEmpty() && RecordingRegistry.isRecording(e.memberName, e.platform)
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton({ detail.value = null }) { Text("Tutup") } },
            title = { Text(e.memberName) },
            text = {
                Column {
                    Text(e.keterangan(), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                    // Shows whether memberKey is in the record set; toggling only passes a new
                    // Selection up, so the switch moves when the caller sends activeSelection
                    // back.
                    SetSwitch("Rekam akun ini", e.memberKey in activeSelection.record) {
                        onSelectionChange(activeSelection.toggleRecord(e.memberKey, tier))
                    }
                    // Shown only while this account is being recorded; the stop request goes by
                    // memberKey.
                    if (isRec) SetRow("Hentikan rekaman", "", hint = true) {
                        RecordingRegistry.requestStop(e.memberKey)
                    }
                    if (e.playUrl().isNotBlank()) SetRow("Buka room", "", accent = true) {
                        // Clears detail before navigating, so the dialog is gone when the user
                        // leaves the room.
                        detail.value = null
                        onNavigateToRoom(e.playUrl())
                    }
                }
            },
        )
    }
}

/** Satu baris siaran: member, platform, judul, status rekam dan alasan gerbang. */
@Composable
fun LiveRow(entry: LiveEntry, snapshot: RecordGate.Snapshot, member: Member?, sesiTiktokAda: Boolean, onClick: (LiveEntry) -> Unit) {
    // Membaca items membuat baris tersusun ulang saat rekaman mulai atau berhenti.
    val aktif by RecordingRegistry.items.collectAsState()
    val isRec = aktif.isNotEmpty() && RecordingRegistry.isRecording(entry.memberName, entry.platform)
    // null from the gate means nothing blocks recording, which shows as "siap direkam" below.
    val alasan = RecordGate.reason(snapshot, entry.memberKey)
    Row(
        Modifier.fillMaxWidth().clickable { onClick(entry) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a roster member the avatar comes from it; otherwise it is built from the entry's
        // name and key with an empty third argument.
        if (member != null) AvatarAkun(member, 40.dp, accent = isRec)
        else AvatarAkun(entry.memberName, entry.memberKey, "", 40.dp, accent = isRec)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(member?.name ?: entry.memberName, color = Skin.Text, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge)
            Text(entry.keterangan(),
                color = Skin.Muted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Status priority: recording first, then a missing session on TIKTOK rows, then the
            // gate's reason.
            Text(
                when {
                    isRec -> "Sedang direkam"
                    entry.platform == "TIKTOK" && !sesiTiktokAda -> "sesi TikTok belum diisi"
                    else -> alasan ?: "siap direkam"
                },
                color = if (isRec) Skin.Danger else Skin.Dim, style = MaterialTheme.typography.labelSmall,
            )
        }
        // The REC badge appears only while this entry is recording.
        if (isRec) Text("REC", Modifier.clip(RoundedCornerShape(6.dp)).background(Skin.Danger).padding(horizontal = 6.dp, vertical = 2.dp),
            color = Skin.Text, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Petunjuk(teks: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so the fill and the tap ripple share the rounded
    // shape.
    Text(teks, Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(10.dp)).background(Skin.AccentSoft)
        .clickable(onClick = onClick).padding(12.dp), color = Skin.Accent, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Kosong(teks: String) {
    // Spacer pushes the message down from the header inside the caller's Column.
    Spacer(Modifier.height(32.dp))
    Text(teks, Modifier.fillMaxWidth(), color = Skin.Muted, style = MaterialTheme.typography.bodyMedium)
}
