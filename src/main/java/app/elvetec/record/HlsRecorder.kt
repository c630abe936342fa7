package app.elvetec.record

import android.util.Log
import app.elvetec.net.Http
import java.io.File
import java.io.FileOutputStream

/**
 * Perekam HLS: unduh segmen baru & tulis berurutan ke outFile, polling playlist
 * tiap pollMs sampai #EXT-X-ENDLIST atau berhenti. Memakai idx (seq) untuk hanya
 * menarik segmen baru + init (fMP4). Fetch segmen di-retry beberapa kali; segmen
 * tetap gagal ditandai bolong dan dilewati — rekaman berlanjut.
 */
class HlsRecorder(private val http: Http = Http()) {

    private companion object { const val TAG = "ElvetecRec" }

    /** URL media: variant terpilih bila master, kalau tidak URL itu sendiri. */
    fun pickVariant(masterUrl: String): String {
        val text = http.getText(masterUrl)
        return if (HlsPlaylist.isMaster(text)) HlsPlaylist.bestVariant(text, masterUrl) else masterUrl
    }

    /**
     * Rekam. `stopWhen` dipanggil tiap putaran poll; true → berhenti rapi.
     * `onSeq(lastSeq, initDone)` dipanggil tiap putaran (untuk checkpoint).
     * `startLastSeq`/`startInitDone`/`append` memungkinkan melanjutkan/meneruskan
     * (resume). Kembalikan RecResult.
     */
    fun record(
        playlistUrl: String,
        outFile: File,
        append: Boolean = false,
        startLastSeq: Int = -1,
        startInitDone: Boolean = false,
        pollMs: Long = 2000L,
        maxPolls: Int = Int.MAX_VALUE,
        onSeq: ((Int, Boolean) -> Unit)? = null,
        stopWhen: () -> Boolean,
    ): RecResult {
        outFile.parentFile?.mkdirs()
        val startBytes = if (append && outFile.exists()) outFile.length() else 0L
        var lastSeq = startLastSeq
        var initDone = startInitDone
        var written = 0L
        var polls = 0
        var fails = 0

        FileOutputStream(outFile, append).use { out ->
            while (polls++ < maxPolls) {
                if (stopWhen()) return RecResult(false, lastSeq, initDone, written)
                val text = try {
                    http.getText(playlistUrl)
                } catch (e: Exception) {
                    // Three playlist fetch failures in a row end the recording; any success resets
                    // the count.
                    if (++fails >= 3) return RecResult(false, lastSeq, initDone, written)
                    sleep(pollMs); continue
                }
                fails = 0
                val pl = HlsPlaylist.parseMedia(text, playlistUrl)
                // Guard mulai-ulang: playlist tiba-tiba seq lebih rendah → tutup bagian
                // + sinyal restart (onSeq(-1, false)) ke pemanggil.
                if (lastSeq >= 0) {
                    val maxSeq = pl.segments.filter { !it.init }.maxOfOrNull { it.seq } ?: -1
                    // A playlist with no media segments gives -1 and is not treated as a restart.
                    if (maxSeq in 0..<lastSeq) {
                        Log.d(TAG, "playlist mulai ulang (seq $maxSeq < $lastSeq) — tutup bagian")
                        out.flush(); onSeq?.invoke(-1, false)
                        // Returns -1 and false so a later run starts fresh, and sets the final
                        // flag that marks a restart.
                        return RecResult(false, -1, false, written, true)
                    }
                }
                val todo = SegmentPlanner.plan(pl, lastSeq, initDone)
                for (seg in todo) {
                    val data = fetchWithRetry(seg.url)
                    if (data == null) {
                        Log.w(TAG, "segmen ${seg.seq} gagal 3x — bolong: ${seg.url}")
                        // Advancing lastSeq past the failed segment leaves a gap instead of
                        // fetching it again on the next poll. A failed init segment leaves
                        // initDone unset.
                        if (!seg.init) lastSeq = maxOf(lastSeq, seg.seq)
                        continue
                    }
                    // Flushing after each segment keeps the file complete up to the last written
                    // segment if the process stops.
                    out.write(data); out.flush()
                    written += data.size
                    if (seg.init) initDone = true else lastSeq = maxOf(lastSeq, seg.seq)
                }
                onSeq?.invoke(lastSeq, initDone)
                // Finishes only after a poll of an ended playlist finds nothing left to fetch.
                // Segments fetched on the last poll therefore cost one more poll.
                if (pl.endList && todo.isEmpty()) return RecResult(true, lastSeq, initDone, written)
                sleep(pollMs)
            }
        }
        return RecResult(false, lastSeq, initDone, written)
    }

    /**
     * Makes up to 3 attempts, with 400 ms between them and no wait after the last. Returns null
     * only if every attempt throws.
     */
    private fun fetchWithRetry(url: String, tries: Int = 3): ByteArray? {
        repeat(tries) { i ->
            try { return http.getBytes(url) } catch (_: Exception) { if (i < tries - 1) sleep(400) }
        }
        return null
    }

    private fun sleep(ms: Long) { if (ms > 0) Thread.sleep(ms) }
}
