package app.elvetec.net

/** Pilih URL HLS dari streaming_url_list SHOWROOM; "" kalau tidak ada. */
object HlsPick {
    fun pick(items: List<StreamItem>): String {
        val hls = items.filter { it.type == "hls" && it.url.isNotBlank() }
        // Label "original" = kualitas terbaik; selain itu entri hls pertama.
        return (hls.firstOrNull { "original" in it.label.lowercase() } ?: hls.firstOrNull())?.url ?: ""
    }
}
