/*
 * Fetches the current livestreams from the GraphQL endpoint and adds each creator's username
 * through a per-slug mobile API call. liveList costs one POST plus one GET for every stream that
 * passes IdnParser's filter. isPaused reuses the same per-slug endpoint.
 */
package app.elvetec.net

import org.json.JSONObject

/** Klien idn.app: panggil GraphQL, lalu resolve username perekam lewat mobile-api (1 req/stream). */
class IdnApi(private val http: Http = Http()) {

    /** Daftar stream live yang TERSELEKSI (ada playback_url + sedang_live). */
    fun liveList(): List<IdnStream> {
        val resp = http.postJson(
            "https://api.idn.app/graphql", QUERY,
            headers = mapOf("Client-ID" to CLIENT_ID),
        )
        // Lookups run one after another on the calling thread, so the total time grows with the
        // number of streams.
        return IdnParser.parseList(resp).mapNotNull { s ->
            // Buang stream yang username-nya gagal di-resolve
            runCatching { creatorUsername(s.slug) }.getOrNull()
                ?.let { s.copy(username = it) }
        }
    }

    /** Resolve username perekam dari mobile-api idntimes. */
    fun creatorUsername(slug: String): String? =
        IdnParser.parseCreator(http.getText("https://mobile-api.idntimes.com/v3.1.1/livestream/${slug}"))

    /** Cek apakah stream sedang DI-PAUSE (video_state = pause-video). */
    fun isPaused(slug: String): Boolean {
        return runCatching {
            val resp = http.getText("https://mobile-api.idntimes.com/v3.1.1/livestream/${slug}")
            val data = org.json.JSONObject(resp).optJSONObject("data")
            // A missing data object or any other video_state value gives false.
            data?.optString("video_state") == "pause-video"
        }.getOrElse { false }  // gagal = anggap tidak pause
    }

    companion object {
        const val CLIENT_ID = "YOUR_IDN_CLIENT_ID"

        private const val QUERY =
            "{\"query\":\"query{getLivestreams{slug playback_url status live_type title}}\"}"
    }
}
