/*
 * Turns roster JSON holding a "members" array into Member objects: each entry is read through a
 * null-safe trimmed string helper, entries with no IDN, Showroom or TikTok account are dropped,
 * and the rest are sorted by name.
 */
package app.elvetec.data

import org.json.JSONObject

object RosterParser {

    fun parse(json: String): List<Member> {
        val arr = JSONObject(json).getJSONArray("members")
        val out = ArrayList<Member>(arr.length())
        for (i in 0 until arr.length()) out.add(toMember(arr.getJSONObject(i)))
        // Member tanpa satu pun akun (IDN, Showroom, TikTok) dibuang.
        return out.filter { it.idnUser.isNotBlank() || it.showroomKey.isNotBlank() || it.tiktokUser.isNotBlank() }
            .sortedBy { it.name }
    }

    /**
     * Checks isNull first so a JSON null becomes an empty string rather than the text "null".
     */
    private fun str(o: JSONObject, k: String): String =
        if (o.isNull(k)) "" else o.optString(k, "").trim()

    private fun toMember(o: JSONObject): Member {
        val nick = str(o, "nama_panggilan").ifBlank { str(o, "nama_lengkap") }
        val sr = str(o, "media_showroom")
        val idn = str(o, "media_idn")
        val tt = str(o, "media_tiktok").removePrefix("@")
        val full = str(o, "nama_lengkap")
        val showroomId = if (o.isNull("media_showroom_id")) 0L else o.optLong("media_showroom_id", 0)
        // With no IDN handle, a prefixed key stands in, e.g. Showroom "abc" gives "sr_abc", so
        // idnUser is non-blank whenever any account exists.
        val idnUser = idn.ifBlank {
            when {
                sr.isNotBlank() -> "sr_$sr"
                tt.isNotBlank() -> "tt_$tt"
                else -> ""
            }
        }
        return Member(
            nick,
            full,
            sr,
            showroomId,
            idnUser,
            str(o, "media_idn_id"),
            tt
        )
    }
}
