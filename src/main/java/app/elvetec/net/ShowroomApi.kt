package app.elvetec.net

/** Orkestrasi panggilan API Showroom (cek status, ambil URL HLS siaran). */
class ShowroomApi(private val http: Http = Http()) {
    /**
     * recordUrl needs the numeric roomId, which this status reply carries.
     */
    fun status(roomKey: String): ShowroomStatus =
        ShowroomParser.parse(http.getText("https://www.showroom-live.com/api/room/status?room_url_key=$roomKey"))

    /** Ambil URL HLS siaran dari daftar stream room. */
    fun recordUrl(roomId: Long): String {
        val items = ShowroomParser.parseStreams(http.getText("https://www.showroom-live.com/api/live/streaming_url?room_id=$roomId"))
        return HlsPick.pick(items)
    }
}
