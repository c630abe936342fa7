package app.elvetec.record

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Rangkai segmen .ts (berurutan waktu) menjadi MP4 + indeks seek utuh.
 *
 * Tiap pemanggilan [remuxMany] menulis ulang [dst] dari daftar sumber yang
 * diberikan; antar-sumber diberi jarak waktu konstan ([GAP_US]) supaya PTS
 * tidak mundur. Pemanggilan bersifat destruktif ke [dst] (file output
 * di-overwrite).
 *
 * Muxer hanya mendukung satu set track. Format video referensi diambil dari
 * sumber pertama yang punya track video, format audio referensi dari sumber
 * pertama yang punya track audio; track audio sumber lain hanya dimuxer jika
 * formatnya identik (MIME, sample-rate, channel) — kalau tidak, audio-nya
 * dilewati (video tetap utuh).
 */
object TsRemuxer {

    private const val TAG = "ElvetecRemux"
    /** Jarak antar-segmen di timeline MP4 (µs). */
    private const val GAP_US = 200_000L

    private data class Tracks(val video: Int, val audio: Int,
                              val vFormat: MediaFormat?, val aFormat: MediaFormat?)

    private fun scan(src: File): Tracks {
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(src.absolutePath)
            var v = -1; var a = -1
            var vf: MediaFormat? = null; var af: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                when {
                    // Only the first video and first audio track of a source are used; later ones
                    // are ignored.
                    mime.startsWith("video/") && v < 0 -> { v = i; vf = fmt }
                    mime.startsWith("audio/") && a < 0 -> { a = i; af = fmt }
                }
            }
            Tracks(v, a, vf, af)
        } finally { runCatching { ex.release() } }
    }

    /**
     * Returns null when the key is absent or not an integer. Two formats both lacking a key
     * therefore compare equal.
     */
    private fun intKey(f: MediaFormat, k: String): Int? =
        if (f.containsKey(k)) runCatching { f.getInteger(k) }.getOrNull() else null

    private fun sameAudio(x: MediaFormat, y: MediaFormat): Boolean {
        if (x.getString(MediaFormat.KEY_MIME) != y.getString(MediaFormat.KEY_MIME)) return false
        if (intKey(x, MediaFormat.KEY_SAMPLE_RATE) != intKey(y, MediaFormat.KEY_SAMPLE_RATE)) return false
        if (intKey(x, MediaFormat.KEY_CHANNEL_COUNT) != intKey(y, MediaFormat.KEY_CHANNEL_COUNT)) return false
        return true
    }

    /** Remux satu file. */
    fun remux(src: File, dst: File): File? = remuxMany(listOf(src), dst)

    /**
     * Gabung [sources] (dalam urutan waktu) ke MP4 [dst] yang DI-OVERWRITE.
     * Sumber yang tidak ada, terlalu kecil, atau gagal dibaca dilewati.
     * Return [dst] bila berhasil dengan ukuran bermakna (> 1 KB), selain itu null.
     */
    fun remuxMany(sources: List<File>, dst: File): File? {
        // The old output is removed first, so any early null return leaves no stale file behind.
        if (dst.exists()) dst.delete()
        // Sources of 4096 bytes or less are treated as empty and skipped.
        val files = sources.filter { it.exists() && it.length() > 4096L }
        if (files.isEmpty()) return null

        val jobs = LinkedHashMap<File, Tracks>()
        // Referensi format: dari track VIDEO (dan AUDIO) pertama yang ada di
        // antara SEMUA sumber — bukan sekadar sumber pertama.
        var refV: MediaFormat? = null
        var refA: MediaFormat? = null
        for (src in files) {
            // A source that fails to scan is left out of jobs and never remuxed.
            val t = runCatching { scan(src) }.getOrNull() ?: continue
            jobs[src] = t
            if (refV == null && t.vFormat != null) refV = t.vFormat
            if (refA == null && t.aFormat != null) refA = t.aFormat
        }
        val refFmt = refV ?: run {
            Log.e(TAG, "remux gagal ${dst.name}: semua sumber tanpa track video")
            return null
        }
        val refAud = refA

        var muxer: MediaMuxer? = null
        try {
            val m = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            // Tracks and the orientation hint must be set before start(). Later sources cannot add
            // tracks, which is why one reference format per kind is used.
            val vTrack = m.addTrack(refFmt)
            val aTrack = if (refAud != null) m.addTrack(refAud) else -1
            if (refFmt.containsKey(MediaFormat.KEY_ROTATION))
                runCatching { m.setOrientationHint(refFmt.getInteger(MediaFormat.KEY_ROTATION)) }
            m.start()

            var base = 0L
            var wroteV = 0
            var wroteA = 0
            for ((src, t) in jobs) {
                val ex = MediaExtractor()
                try {
                    ex.setDataSource(src.absolutePath)
                    if (t.video >= 0) ex.selectTrack(t.video)
                    // Audio hanya disalurkan jika formatnya bisa dimuxer apa
                    // adanya ke track referensi. Sumber video-only → lewat.
                    val canAudio = t.audio >= 0 && refAud != null && t.aFormat != null &&
                        sameAudio(t.aFormat, refAud)
                    if (canAudio) ex.selectTrack(t.audio)
                    val buf = ByteBuffer.allocate(1024 * 1024)
                    val info = MediaCodec.BufferInfo()
                    var maxEnd = 0L
                    while (true) {
                        buf.clear()
                        val size = ex.readSampleData(buf, 0)
                        if (size < 0) break
                        val srcTrack = ex.sampleTrackIndex
                        // A negative sample time becomes 0, then the running base is added. For
                        // example, a second source whose first sample sits at 0 lands at the first
                        // source's last PTS plus 200000 µs.
                        val pts = base + ex.sampleTime.coerceAtLeast(0L)
                        info.offset = 0; info.size = size
                        info.presentationTimeUs = pts
                        @Suppress("WrongConstant")
                        info.flags = ex.sampleFlags
                        val dstTrack = when {
                            srcTrack == t.video -> vTrack
                            // Audio from a source whose format differs from the reference is never
                            // selected. Any sample from another track maps to -1 and is dropped.
                            srcTrack == t.audio && canAudio -> aTrack
                            else -> -1
                        }
                        if (dstTrack >= 0) {
                            m.writeSampleData(dstTrack, buf, info)
                            if (dstTrack == vTrack) wroteV++ else wroteA++
                            if (pts > maxEnd) maxEnd = pts
                        }
                        ex.advance()
                    }
                    // Sumber berikutnya mulai setelah durasi sumber ini + jeda,
                    // agar tidak ada PTS mundur di timeline.
                    if (maxEnd > 0) base = maxEnd + GAP_US
                } catch (e: Exception) {
                    Log.e(TAG, "lewati ${src.name}: ${e.javaClass.simpleName}: ${e.message}")
                } finally { runCatching { ex.release() } }
            }
            // With no video sample, stop() may throw, so each teardown call is wrapped and the
            // partial file is deleted.
            if (wroteV == 0) {
                runCatching { m.stop() }; runCatching { m.release() }
                dst.delete()
                Log.e(TAG, "remux gagal ${dst.name}: tidak ada sampel video")
                return null
            }
            m.stop(); m.release(); muxer = null
            // Track audio dideklarasi tapi 0 sampel ditulis → MP4 bisu.
            if (refAud != null && wroteA == 0)
                Log.e(TAG, "PERINGATAN ${dst.name}: track audio ada tapi 0 sampel — hasil bisu")
            Log.d(TAG, "remux OK ${jobs.size} file -> ${dst.name} (v=$wroteV a=$wroteA sampel, ${dst.length()} B)")
            // Output of 1024 bytes or less returns null, but the file stays on disk.
            return dst.takeIf { it.length() > 1024 }
        } catch (e: Exception) {
            Log.e(TAG, "remux gagal ${dst.name}: ${e.javaClass.simpleName}: ${e.message}")
            // muxer is non-null here only if stop() and release() were not yet reached on the
            // success path.
            muxer?.runCatching { release() }
            dst.delete()
            return null
        }
    }
}
