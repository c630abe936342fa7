package app.elvetec.net

/** Satu entri daftar URL HLS (apa adanya dari API). */
data class StreamItem(val type: String, val label: String, val url: String)
