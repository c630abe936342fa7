/*
 * Builds the admin panel, which manages the account roster and clears local maintenance data. The
 * roster summary is read once from RosterStore into state. It is read again only after an update
 * or a reset, because nothing else refreshes it. The download runs in a coroutine on the IO
 * dispatcher. A shared busy flag disables both roster buttons while it runs. Every action reports
 * its result in one shared status line, and roster changes are passed to the caller through
 * onRosterChanged.
 */
package app.elvetec.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.elvetec.data.RosterStore
import app.elvetec.data.Selection
import app.elvetec.data.SelectionStore
import app.elvetec.record.RecordingStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AdminScreen(sel: Selection, onChange: (Selection) -> Unit,
                onRosterChanged: () -> Unit, onLocked: () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps a single store instance across recompositions instead of building one on
    // every redraw.
    val store = remember { RosterStore(ctx) }
    val selStore = remember { SelectionStore(ctx) }
    val scope = rememberCoroutineScope()
    // This is a snapshot, not an observed value, so each path that changes the roster must assign
    // info again or the summary line goes stale.
    var info by remember { mutableStateOf(store.info()) }
    var url by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // This is recomputed only when the timestamp changes. A value of 0L means there has been no
    // update, so it shows "-" instead of a 1970 date.
    val updatedText = remember(info.updatedAt) {
        if (info.updatedAt == 0L) "-"
        else SimpleDateFormat("dd MMM yyyy HH:mm", Locale("id", "ID"))
            .format(Date(info.updatedAt))
    }

    Column(Modifier.fillMaxSize().glassPanel().padding(16.dp)
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Admin", Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onLocked) { Text("Kunci") }
        }

        Text("Daftar: ${info.count} akun · sumber ${if (info.remote) "GitHub (override)" else "bawaan APK"} · update $updatedText")
        OutlinedTextField(url, { url = it }, label = { Text("URL roster.json") },
            modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // busy is set before the coroutine starts, so a second tap cannot launch an
            // overlapping download, and Reset stays disabled until the download finishes.
            Button(enabled = !busy, onClick = {
                busy = true
                status = "Mengambil roster..."
                scope.launch {
                    // Download runs off the main thread; failures are reported in the status line
                    val r = withContext(Dispatchers.IO) {
                        // runCatching turns any exception from the download or parse into a failed
                        // Result. On success, fold receives the account count that updateFrom
                        // returns.
                        runCatching { store.updateFrom(url) }
                    }
                    status = r.fold(
                        { "Berhasil: $it akun terpasang" },
                        { "Gagal: ${it.message ?: it.javaClass.simpleName}" })
                    // info is re-read and busy is cleared on both outcomes, but the caller is
                    // notified only when the update succeeded.
                    info = store.info(); busy = false
                    if (r.isSuccess) onRosterChanged()
                }
            }) { Text(if (busy) "Memproses..." else "Update roster") }
            // Reset runs synchronously on the main thread. The count in the message is read after
            // the reset, so it shows the built-in roster size.
            OutlinedButton(enabled = !busy, onClick = {
                store.reset(); info = store.info()
                status = "Kembali ke daftar bawaan (${info.count} akun)"
                onRosterChanged()
            }) { Text("Reset roster") }
        }
        if (status.isNotBlank())
            Text(status, style = MaterialTheme.typography.labelSmall)

        HorizontalDivider()
        Text("Perawatan", style = MaterialTheme.typography.titleMedium)
        Text("Monitor, interval, dan jadwal ada di tab Setelan.",
            style = MaterialTheme.typography.bodySmall, color = Skin.Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Every key in the "seen" preferences is removed, so items already marked as seen can
            // trigger notifications again.
            OutlinedButton(onClick = {
                ctx.getSharedPreferences("seen", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                status = "State live (seen) dibersihkan - notif bisa terpicu ulang"
            }) { Text("Bersihkan seen") }
            // If listFiles returns null, for example when the directory is missing, an empty list
            // is used and the message reports 0 files.
            OutlinedButton(onClick = {
                val dir = RecordingStore(ctx).dir
                val files = dir.listFiles()?.filter {
                    // The match ignores case, so "clip.TS" and "clip.raw" are deleted, while
                    // "clip.mp4" is kept. The reported count is the number of matched files.
                    it.extension.lowercase() in setOf("raw", "ts")
                } ?: emptyList()
                files.forEach { it.delete() }
                status = "${files.size} file mentah dihapus"
            }) { Text("Hapus file mentah") }
        }

        HorizontalDivider()
        Text("elvetec", style = MaterialTheme.typography.labelSmall)
        Text("Saweria: https://saweria.co/sampledonor",
            style = MaterialTheme.typography.labelSmall)
    }
}
