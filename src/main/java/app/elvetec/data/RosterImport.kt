/*
 * Converts roster JSON into Member records and writes Member lists back as JSON. Input may be a
 * bare array or an object with a "members" array. Each field is looked up first in the entry's
 * nested "platform" object, then in top-level fallbacks. Entries with no IDN or Showroom
 * identifier are dropped. On export, the generated sr_/tt_ fallback keys are left out so they are
 * not written back as IDN usernames.
 */
package app.elvetec.data

import org.json.JSONArray
import org.json.JSONObject

object RosterImport {

    fun parse(json: String): List<Member> {
        val text = json.trim()
        // A missing or non-array "members" gives an empty result; text that is not valid JSON
        // throws a JSONException.
        val arr = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).optJSONArray("members") ?: JSONArray()
        // Array items that are not objects become null and are filtered out.
        return List(arr.length()) { i -> arr.optJSONObject(i)?.toMember() }.filterNotNull()
    }

    private fun JSONObject.toMember(): Member? {
        val platform = optJSONObject("platform") ?: JSONObject()
        // Field utama di dalam `platform`, fallback ke field top-level.
        val name = firstText("nama", "nama_panggilan", "nama_lengkap", "name")
        val idn = platform.firstText("IDN_user", "media_idn").ifBlank { firstText("media_idn") }
            .removePrefix("@")
        val tt = platform.firstText("TikTok_user", "tiktok_user", "media_tiktok").ifBlank { firstText("media_tiktok") }
            .removePrefix("@")
        val srKey = platform.firstText("Showroom_user", "media_showroom").ifBlank { firstText("media_showroom") }
            .substringAfterLast('/').substringAfterLast('=').trim()
        // An entry with only a TikTok name is rejected here.
        if (idn.isBlank() && srKey.isBlank()) return null
        return Member(
            name = name.ifBlank { idn.ifBlank { srKey.ifBlank { tt } } },
            fullName = firstText("nama_lengkap", "name"),
            showroomKey = srKey, showroomId = platform.optLong("Showroom_ID", 0L).takeIf { it > 0L } ?: optLong("media_showroom_id", 0L),
            idnUser = idn.ifBlank { if (srKey.isNotBlank()) "sr_$srKey" else if (tt.isNotBlank()) "tt_$tt" else "" },
            idnUuid = platform.firstText("IDN_ID", "media_idn_id"),
            tiktokUser = tt,
        )
    }

    private fun JSONObject.firstText(vararg names: String): String {
        for (n in names) {
            // isNull is true for both missing keys and JSON null, so both are skipped.
            if (isNull(n)) continue
            optString(n, "").trim().takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    fun toJson(list: List<Member>): String {
        val arr = JSONArray()
        list.sortedBy { it.name.lowercase() }.forEach { m ->
            val p = JSONObject()
            if (m.idnUser.isNotBlank() && !m.idnUser.startsWith("sr_") && !m.idnUser.startsWith("tt_")) p.put("IDN_user", m.idnUser)
            if (m.showroomKey.isNotBlank()) p.put("Showroom_user", m.showroomKey)
            if (m.tiktokUser.isNotBlank()) p.put("TikTok_user", m.tiktokUser)
            arr.put(JSONObject().put("nama", m.name).put("platform", p))
        }
        return JSONObject().put("members", arr).toString(2)
    }
}
