/*
 * Shows a dialog that exports the given roster as JSON, either copied to the clipboard or sent
 * through the system share sheet, and imports pasted JSON into MemberStore. The JSON text is built
 * from the roster passed in, while imports go through RosterImport.parse and then
 * MemberStore.addAll, and the added count builds up in masuk. Once masuk is above zero, both
 * dismissing and the confirm button call onDone instead of onDismiss, so the caller knows the
 * stored roster changed.
 */
package app.elvetec.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.elvetec.data.Member
import app.elvetec.data.MemberStore
import app.elvetec.data.RosterImport

/** Ekspor daftar yang tampil sebagai JSON (salin/bagikan) dan impor JSON tempelan. */
@Composable
fun RosterTransferDialog(roster: List<Member>, onDismiss: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // Keyed on roster, so toJson runs again only when a different list is passed, not on every
    // keystroke in the paste field.
    val json = remember(roster) { RosterImport.toJson(roster) }
    var teks by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    // Running total of accounts added across imports while this dialog is open; importing 3 and
    // then 2 gives 5, and any value above zero switches the close action and the button label.
    var masuk by remember { mutableIntStateOf(0) }
    AlertDialog(
        // Setelah ada yang masuk, tutup = onDone supaya roster dimuat ulang.
        onDismissRequest = if (masuk > 0) onDone else onDismiss,
        confirmButton = { TextButton(onClick = if (masuk > 0) onDone else onDismiss) { Text(if (masuk > 0) "Selesai" else "Tutup") } },
        title = { Text("Impor / ekspor") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ekspor ${roster.size} akun", color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only copying sets msg; sharing hands off to the chooser and leaves the
                    // message as it was.
                    TextButton(onClick = { clip.setText(AnnotatedString(json)); msg = "JSON disalin" }) { Text("Salin JSON") }
                    // ACTION_SEND with a text/plain type is wrapped in a chooser, so the user
                    // picks the target app each time.
                    TextButton(onClick = {
                        val kirim = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, json)
                        ctx.startActivity(Intent.createChooser(kirim, "Bagikan roster"))
                    }) { Text("Bagikan") }
                }
                OutlinedTextField(teks, { teks = it }, Modifier.fillMaxWidth().heightIn(max = 160.dp),
                    label = { Text("Tempel JSON") })
                // The button stays disabled for blank input, so an empty field is never parsed.
                TextButton(enabled = teks.isNotBlank(), onClick = {
                    msg = runCatching { RosterImport.parse(teks) }.fold({ list ->
                        val n = MemberStore(ctx).addAll(list)
                        // Counts what addAll reports as added, which can be fewer than the parsed
                        // list holds.
                        masuk += n
                        // A list that parses but adds nothing, such as an empty array, gives n = 0
                        // and leaves masuk unchanged.
                        if (n > 0) "$n akun ditambahkan" else "Tidak ada akun yang valid di JSON"
                    }, { "JSON ditolak: ${it.message ?: it.javaClass.simpleName}" })
                }) { Text("Impor") }
                // The status line takes no space until a copy or import has set a message.
                if (msg.isNotBlank()) Text(msg, color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
