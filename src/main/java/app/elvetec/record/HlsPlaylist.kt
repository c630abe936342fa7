package app.elvetec.record

import java.net.URI

/**
 * Helper playlist HLS tanpa Android: memilih variant tertinggi, mengurai
 * segmen media-playlist, dan mendeteksi #EXT-X-ENDLIST.
 */
object HlsPlaylist {

    /** Playlist master berisi #EXT-X-STREAM-INF. */
    fun isMaster(text: String): Boolean = "#EXT-X-STREAM-INF" in text

    /** Variant URL dengan BANDWIDTH tertinggi dari sebuah playlist master. */
    fun bestVariant(text: String, baseUrl: String): String {
        val lines = text.lines().map { it.trim() }
        var best = baseUrl
        var bestBw = -1
        for ((i, ln) in lines.withIndex()) {
            if (ln.startsWith("#EXT-X-STREAM-INF")) {
                // A tag with no URI line directly after it is ignored.
                val nxt = lines.getOrNull(i + 1)?.takeIf { it.isNotEmpty() && !it.startsWith("#") } ?: continue
                // A missing BANDWIDTH counts as 0, which still beats the initial -1, so the first
                // usable variant wins over baseUrl.
                val bw = Regex("BANDWIDTH=(\\d+)").find(ln)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                if (bw > bestBw) {
                    bestBw = bw
                    best = resolve(baseUrl, nxt)
                }
            }
        }
        // Returns baseUrl unchanged when no usable variant was found.
        return best
    }

    /** Urai media-playlist jadi (daftar segmen beserta seq-nya, endList). */
    fun parseMedia(text: String, playlistUrl: String): MediaPlaylist {
        var seq = 0      // #EXT-X-MEDIA-SEQUENCE (seq segmen PERTAMA di playlist)
        var endList = false
        var init: String? = null
        val segAll = ArrayList<Segment>()
        var pendingSeg = false
        for (line in text.lines().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seq = line.substringAfter(':').toIntOrNull() ?: 0
                line.startsWith("#EXT-X-MAP:") ->
                    init = Regex("URI=\"([^\"]+)\"").find(line)?.let { resolve(playlistUrl, it.groupValues[1]) }
                line.startsWith("#EXTINF:") -> pendingSeg = true
                line == "#EXT-X-ENDLIST" -> endList = true
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    // URI lines not preceded by #EXTINF are not added as segments.
                    if (pendingSeg) {
                        // Segmen punya seq = MEDIA-SEQUENCE + index (absolut, tidak ganti saat playlist digeser).
                        segAll.add(Segment(seq + segAll.size, resolve(playlistUrl, line)))
                        pendingSeg = false
                    }
                }
            }
        }
        // The init segment goes first, with seq one below the first media segment. Example:
        // MEDIA-SEQUENCE 100 with three segments gives 99 (init), then 100, 101, 102.
        init?.let { segAll.add(0, Segment(seq - 1, it, true)) }
        return MediaPlaylist(segAll, endList)
    }

    /** Resolve URL relatif terhadap playlistUrl (seperti urljoin). */
    fun resolve(base: String, rel: String): String = URI(base).resolve(rel).toString()
}
