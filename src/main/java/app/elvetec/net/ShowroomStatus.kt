package app.elvetec.net

/** Hasil cek status room. */
data class ShowroomStatus(val isLive: Boolean, val roomId: Long, val liveId: Long, val title: String) {
    @JvmName("liveNow") fun isLive() = isLive
}
