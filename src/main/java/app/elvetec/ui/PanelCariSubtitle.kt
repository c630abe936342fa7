/*
 * Shows a bottom-sheet search panel over a list of subtitle lines. The typed query lives in local
 * state and is run through SrtParser.cari whenever the list or the query changes. Each match
 * becomes a row with a compact start time and the line text, with the query's occurrences
 * highlighted by sorot. The row whose time span contains posisiMs is drawn in accent colors.
 * Tapping any row passes that line's start time to onLompat, and "Tutup" calls onTutup.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import app.elvetec.subtitle.SrtParser

/**
 * Panel cari dalam subtitle. Header tetap; input di atas, daftar hasil di bawah.
 * Baris yang sedang diputar disorot, tap = lompat ke waktunya.
 */
@Composable
fun PanelCariSubtitle(
    daftar: List<SrtParser.Baris>,
    posisiMs: Long,
    onLompat: (Long) -> Unit,
    onTutup: () -> Unit,
) {
    // Holds the raw, untrimmed text so the field shows exactly what was typed. Trimming happens
    // later, in the status check and inside sorot.
    var kata by remember { mutableStateOf("") }
    // Keyed on both daftar and kata, so the search reruns only when the subtitle list or the query
    // text changes. A change in posisiMs alone reuses the previous result.
    val hasil = remember(daftar, kata) { SrtParser.cari(daftar, kata) }
    val sheet = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)

    Column(
        Modifier.fillMaxWidth()
            .background(Color(0xFF17181C), sheet)
            .padding(top = 10.dp),
    ) {
        Box(Modifier.align(Alignment.CenterHorizontally).width(34.dp).height(3.5.dp)
            .background(Color(0xFF3A3B42), RoundedCornerShape(2.dp)))
        Spacer(Modifier.height(11.dp))

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input dengan latar sedikit lebih terang dari sheet.
            Box(
                Modifier.weight(1f).height(38.dp)
                    .background(Color(0xFF212228), RoundedCornerShape(9.dp))
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (kata.isEmpty()) Text("Cari kata di subtitle", color = Color(0xFF77777F),
                    style = MaterialTheme.typography.bodyMedium)
                BasicTextField(
                    value = kata, onValueChange = { kata = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFFE9E9EC)),
                    singleLine = true, cursorBrush = SolidColor(Skin.Accent),
                )
            }
            Spacer(Modifier.width(10.dp))
            Text("Tutup", modifier = Modifier.clickable(onClick = onTutup).padding(6.dp),
                color = Color(0xFF8B8B93), style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(9.dp))
        val q = kata.trim()
        // The length check comes first, so a trimmed query under 2 characters always shows the
        // prompt, whatever cari returned for it.
        val status = when {
            q.length < 2 -> "Ketik minimal 2 huruf"
            hasil.isEmpty() -> "Tidak ada yang cocok"
            else -> "${hasil.size} hasil · ketuk untuk lompat ke waktunya"
        }
        Text(status, Modifier.padding(horizontal = 15.dp),
            color = Color(0xFF6E6E78), style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))

        LazyColumn(Modifier.height(260.dp)) {
            items(hasil) { baris ->
                val aktif = posisiMs in baris.mulaiMs..baris.selesaiMs
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (aktif) Color(0xFF1D1E24) else Color.Transparent)
                        .clickable { onLompat(baris.mulaiMs) }
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(jamRingkas(baris.mulaiMs),
                        Modifier.background(
                            if (aktif) Skin.Accent else Color(0xFF2B2C33), RoundedCornerShape(5.dp),
                        ).padding(horizontal = 6.dp, vertical = 3.dp),
                        color = if (aktif) Color(0xFF1A1200) else Color(0xFFB9B9C1),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall)
                    // Passes the untrimmed kata, because sorot trims it itself and applies the
                    // same 2-character minimum as the status text.
                    Text(sorot(baris.teks, kata), color = Color(0xFFD7D7DC),
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Scans the lowercased text with indexOf, starting from i. Text between matches is appended plain
 * and each match is appended in accent style. i then jumps past the match, so occurrences never
 * overlap. For example, "Halo halo" with "ha" highlights "Ha" at 0, appends "lo ", highlights "ha"
 * at 5, and the next search fails, so the rest, "lo", is appended plain.
 */
private fun sorot(teks: String, kata: String): AnnotatedString {
    val q = kata.trim()
    if (q.length < 2) return AnnotatedString(teks)
    return buildAnnotatedString {
        val low = teks.lowercase(); val qq = q.lowercase()
        var i = 0
        while (true) {
            val pos = low.indexOf(qq, i)
            if (pos < 0) { append(teks.substring(i)); break }
            append(teks.substring(i, pos))
            withStyle(SpanStyle(color = Skin.Accent, background = Skin.Accent.copy(alpha = 0.24f))) {
                append(teks.substring(pos, pos + q.length))
            }
            i = pos + q.length
        }
    }
}

private fun jamRingkas(ms: Long): String {
    // Integer division drops the leftover milliseconds. For example, 3725000 ms gives t=3725,
    // jam=1, m=2, d=5, which formats as "1:02:05". 65000 ms has no hours, so it gives "01:05".
    val t = ms / 1000; val jam = t / 3600; val m = t % 3600 / 60; val d = t % 60
    return if (jam > 0) "%d:%02d:%02d".format(jam, m, d) else "%02d:%02d".format(m, d)
}
