/*
 * Turns raw JSON responses into values without any network access. parseList reads
 * data.getLivestreams and maps each entry with optString, so absent fields become empty strings.
 * It then keeps only entries with a slug, a playback URL and a live status. parseCreator returns a
 * non-blank creator username or null.
 */
package app.elvetec.net

import org.json.JSONObject

/** Parser murni JSON -> IdnStream. */
object IdnParser {

    // Hanya status yang menandakan sedang live yang diterima.
    private fun sedangLive(status: String) =
        when (status.trim().lowercase()) {
            "on_air", "streaming", "", "live", "onair" -> true   // "" = field tak ada
            else -> false   // status lain → bukan live
        }

    fun parseList(json: String): List<IdnStream> {
        // getJSONObject and getJSONArray throw JSONException if data or getLivestreams is missing,
        // unlike the opt calls below.
        val arr = JSONObject(json)
            .getJSONObject("data")
            .getJSONArray("getLivestreams")
        return (0 until arr.length())
            .map {
                val o = arr.getJSONObject(it)
                IdnStream(
                    slug = o.optString("slug"),
                    playbackUrl = o.optString("playback_url"),
                    title = o.optString("title"),
                    liveType = o.optString("live_type"),
                    username = "",           // diisi belakangan via mobile-api
                    status = o.optString("status")   // disaring sedangLive() di blok filter bawah
                )
            }
            .filter { it.slug.isNotBlank() && it.playbackUrl.isNotBlank() && sedangLive(it.status) }
    }

    /** [json] adalah respons mobile-api: {"data":{"creator":{"username":...}}}. */
    fun parseCreator(json: String): String? {
        val data = JSONObject(json).optJSONObject("data") ?: return null
        val u = data.optJSONObject("creator")?.optString("username")
        return u?.takeIf { it.isNotBlank() }
    }
}
