/*
 * Turns Showroom JSON text into a room status and a stream list, filling absent keys with false,
 * zero or empty strings instead of failing.
 */
package app.elvetec.net

import org.json.JSONObject

/** Parser respons API Showroom. */
object ShowroomParser {
    fun parse(json: String): ShowroomStatus {
        val o = JSONObject(json)
        return ShowroomStatus(
            isLive = o.optBoolean("is_live", false),
            roomId = o.optLong("room_id", 0),
            liveId = o.optLong("live_id", 0),
            title = o.optString("room_name", ""),
        )
    }

    fun parseStreams(json: String): List<StreamItem> {
        // A response without a streaming_url_list array gives an empty list rather than an error.
        val arr = JSONObject(json).optJSONArray("streaming_url_list") ?: return emptyList()
        return List(arr.length()) {
            val o = arr.getJSONObject(it)
            StreamItem(o.optString("type"), o.optString("label"), o.optString("url"))
        }
    }
}
