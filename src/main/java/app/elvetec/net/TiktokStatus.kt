/*
 * Holds a TikTok room's live flag, room id, title and HLS address; Java callers see liveNow().
 */
package app.elvetec.net

/** Status live kamar TikTok. */
data class TiktokStatus(val isLive: Boolean, val roomId: Long, val title: String, val hls: String) {
    @JvmName("liveNow") fun isLive() = isLive
    override fun toString(): String = "TiktokStatus(isLive=$isLive, roomId=$roomId, title=$title, hls=$hls)"
}
