/*
 * Parses SRT text into timed cues and answers two lookups on them: a case-insensitive text search
 * and which cue is showing at a playback position. baca splits the text into blocks on blank lines
 * and uses keMs to turn each timestamp into milliseconds. It keeps cues in file order without
 * sorting, while aktif's binary search assumes that order is by start time.
 */
package app.elvetec.subtitle

import java.io.File

/** Membaca file .srt dan memberi sorotan saat pemutaran. */
object SrtParser {

    data class Baris(val mulaiMs: Long, val selesaiMs: Long, val teks: String)

    fun baca(f: File): List<Baris> {
        if (!f.isFile) return emptyList()
        // File .srt yang rusak atau tak terbaca dianggap tidak punya subtitle: jatuh ke daftar kosong.
        return runCatching {
            val hasil = arrayListOf<Baris>()
            // CRLF is normalized first, otherwise blocks separated by "\r\n\r\n" would not split
            // on "\n\n".
            val blok = f.readText().replace("\r\n", "\n").split("\n\n")
            for (b in blok) {
                val bar = b.trim().split("\n")
                if (bar.size < 2) continue
                // The timing line is found by its arrow rather than by position, so a block
                // without an index number still parses, and any lines above the arrow are dropped.
                val waktuIdx = bar.indexOfFirst { it.contains("-->") }
                if (waktuIdx < 0) continue
                val parts = bar[waktuIdx].split("-->")
                if (parts.size != 2) continue
                val mulai = keMs(parts[0])
                val selesai = keMs(parts[1])
                // Rejects unparseable starts (-1) and cues with zero or negative length.
                if (mulai < 0 || selesai <= mulai) continue
                val teks = bar.drop(waktuIdx + 1).joinToString(" ").trim()
                if (teks.isBlank()) continue
                hasil += Baris(mulai, selesai, teks)
            }
            hasil.toList()
        }.getOrDefault(emptyList())
    }

    private fun keMs(s: String): Long {
        // format 00:00:01,230 atau 00:00:01.230
        val t = s.trim().replace(',', '.').split(':')
        // Only the hours:minutes:seconds form is accepted, so "01:02,500" gives -1 and its cue is
        // skipped.
        if (t.size != 3) return -1L
        val jam = t[0].toLongOrNull() ?: return -1L
        val menit = t[1].toLongOrNull() ?: return -1L
        val detik = t[2].substringBefore('.').toLongOrNull() ?: return -1L
        // The fraction is padded or cut to three digits. For "00:01:02,5" this gives 500, and the
        // result is ((0*60+1)*60+2)*1000+500 = 62500.
        val milis = t[2].substringAfter('.', "").padEnd(3, '0').take(3).toLongOrNull() ?: 0L
        return ((jam * 60 + menit) * 60 + detik) * 1000 + milis
    }

    /** Baris yang memuat [kata] (tanpa beda huruf besar/kecil), paling banyak [batas]. */
    fun cari(daftar: List<Baris>, kata: String, batas: Int = 200): List<Baris> {
        val k = kata.trim().lowercase()
        if (k.length < 2) return emptyList()
        return daftar.asSequence()
            .filter { it.teks.lowercase().contains(k) }
            .take(batas)
            .toList()
    }

    fun aktif(daftar: List<Baris>, posisiMs: Long): String? {
        if (daftar.isEmpty()) return null
        // Cari biner baris terakhir yang mulainya tidak lewat dari posisi; daftar terurut menurut mulaiMs.
        var kiri = 0
        var kanan = daftar.size - 1
        var calon: Baris? = null
        while (kiri <= kanan) {
            val tengah = (kiri + kanan) / 2
            val b = daftar[tengah]
            if (posisiMs < b.mulaiMs) {
                kanan = tengah - 1
            } else {
                kiri = tengah + 1
                calon = b
            }
        }
        val hasil = calon ?: return null
        return if (posisiMs <= hasil.selesaiMs) hasil.teks else null
    }
}
