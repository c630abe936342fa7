package app.elvetec.record

/** Media playlist HLS: daftar segmen dan penanda akhir playlist. */
data class MediaPlaylist(
    val segments: List<Segment>,
    val endList: Boolean,
)
