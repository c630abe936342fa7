/*
 * Reads TikTok live-room JSON into a live flag, room id, title and HLS URL, and reduces user input
 * to a handle. Only invalid outer JSON throws; a bad nested stream_data string just leaves the URL
 * empty.
 */
package app.elvetec.net

import org.json.JSONObject

/** Parser respons API TikTok Live + normalisasi input. */
object TiktokParser {

    fun parse(json: String): TiktokStatus {
        val data = JSONObject(json).optJSONObject("data") ?: return TiktokStatus(false, 0, "", "")
        val user = data.optJSONObject("user")
        val room = data.optJSONObject("liveRoom")
        // Status 2 on either the room or the user marks the room as live.
        val isLive = (room != null && room.optInt("status", 0) == 2) ||
            (user != null && user.optInt("status", 0) == 2)
        // The user's roomId wins whenever a user object exists, even if that value is zero.
        val roomId = when {
            user != null -> user.optLong("roomId", 0)
            room != null -> room.optLong("id", 0)
            else -> 0L
        }
        val title = room?.optString("title", "") ?: ""
        val streamData = room?.optJSONObject("streamData")?.optJSONObject("pull_data")
            ?.optString("stream_data", "").orEmpty()
        val hlsUrl = if (streamData.isBlank()) "" else runCatching {
            val origins = JSONObject(streamData).optJSONObject("data")
            var u = ""
            // Quality keys are tried in this order, with main before backup in each; the first
            // non-blank hls string ends both loops.
            for (q in listOf("hd", "origin", "ld", "sd")) {
                val ms = origins?.optJSONObject(q) ?: continue
                for (ln in listOf("main", "backup")) {
                    val s = ms.optJSONObject(ln)?.optString("hls", "").orEmpty()
                    if (s.isNotBlank()) { u = s; break }
                }
                if (u.isNotBlank()) break
            }
            u
        }.getOrDefault("")
        return TiktokStatus(isLive, roomId, title, hlsUrl)
    }

    /** Normalisasi input user ke handle TikTok. Null bila bukan input TikTok yang valid. */
    fun normalize(input: String): String? {
        val s = input.trim()
        if (s.isBlank()) return null
        val h = if (s.contains("tiktok.com")) {
            s.substringAfter("tiktok.com", "").trimStart('/').substringAfter('@', "")
                .substringBefore('/').substringBefore('?')
        } else {
            s.removePrefix("@").substringBefore('/').substringBefore('?')
        }
        return h.takeIf { it.isNotBlank() && h.matches(Regex("[A-Za-z0-9._]{1,64}")) }
    }
}
