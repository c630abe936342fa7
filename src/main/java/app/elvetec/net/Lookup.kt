package app.elvetec.net

import app.elvetec.data.Member
import org.json.JSONObject

/** Cari data member dari SHOWROOM/IDN/TikTok. IO lewat Http. */
class Lookup(private val http: Http = Http()) {

    /** Gabungkan input TikTok, SHOWROOM dan IDN ke satu LookupResult.
     *  Null kalau tidak ada satu pun yang valid. */
    fun resolve(idnInput: String, showroomInput: String, tiktokInput: String = ""): LookupResult? {
        var name = ""
        var showroomKey = ""; var showroomId = 0L; var idnUser = ""; val notes = mutableListOf<String>()
        var tiktokUser = ""

        // An invalid TikTok input only adds a note. The other sources are still looked up.
        if (tiktokInput.isNotBlank()) {
            val u = TiktokParser.normalize(tiktokInput)
            if (u != null) {
                tiktokUser = u
                notes += "TikTok \u2713 (@$u)"
            } else {
                notes += "TikTok tidak valid"
            }
        }
        if (showroomInput.isNotBlank()) {
            showroom(showroomInput)?.let { sr ->
                showroomKey = sr.showroomKey
                showroomId = sr.showroomId
                // SHOWROOM runs before IDN, so its name wins when both give one.
                if (name.isBlank() && sr.name.isNotBlank()) name = sr.name
                notes += "SHOWROOM \u2713 (room ${sr.showroomId})"
            } ?: run { notes += "SHOWROOM tidak ditemukan" }
        }
        if (idnInput.isNotBlank()) {
            idn(idnInput)?.let { r ->
                idnUser = r.idnUser
                if (name.isBlank() && r.name.isNotBlank()) name = r.name
                notes += if (r.name.isNotBlank()) "IDN \u2713" else "IDN \u2713 (nama tidak terbaca, isi manual)"
            } ?: run { notes += "IDN tidak valid" }
        }
        // Returns null only when no identifier was resolved. A name alone is not enough.
        if (idnUser.isBlank() && showroomKey.isBlank() && tiktokUser.isBlank()) return null
        return LookupResult(
            name, showroomKey, showroomId, idnUser,
            notes.joinToString(" \u00b7 "), tiktokUser,
        )
    }

    /** Bangun entri Member dari hasil lookup + nama override dari user. */
    fun toMember(r: LookupResult, nameOverride: String) = Member(
        name = nameOverride.ifBlank { r.name }.ifBlank { r.idnUser.ifBlank { r.showroomKey.ifBlank { r.tiktokUser } } },
        fullName = r.name,
        showroomKey = r.showroomKey,
        showroomId = r.showroomId,
        idnUser = r.idnUser.ifBlank {
            // idnUser is filled from SHOWROOM, then TikTok, when there is no IDN user. The
            // prefix shows which source the value came from.
            when {
                r.showroomKey.isNotBlank() -> "sr_${r.showroomKey}"
                r.tiktokUser.isNotBlank() -> "tt_${r.tiktokUser}"
                else -> ""
            }
        },
        idnUuid = "",
        tiktokUser = r.tiktokUser,
    )

    @Suppress("TooGenericExceptionCaught")  // Lookup IO campuran; jaring luas mengamankan keseluruhan
    fun showroom(input: String): LookupResult? {
        val key = normalizeShowroom(input) ?: return null
        // Any failure in the status call is treated as not found.
        val status = try { ShowroomApi(http).status(key) } catch (_: Throwable) { null }
            ?: return null
        var name = ""
        // A failed profile call only leaves the name empty. The key and room id are still
        // returned.
        if (status.roomId > 0) {
            try {
                val prof = JSONObject(http.getText("https://www.showroom-live.com/api/room/profile?room_id=${status.roomId}"))
                name = prof.optString("room_name", "")
            } catch (_: Throwable) { }
        }
        // bersihkan " / idol \uff08CV\uff09" ke nama saja
        name = name.substringBefore("/").substringBefore("（").trim()
        return LookupResult(name, key, status.roomId, "", "")
    }

    @Suppress("TooGenericExceptionCaught")  // kegagalan API IDN dilanjutkan ke halaman profil
    fun idn(input: String): LookupResult? {
        val user = normalizeIdn(input) ?: return null
        val apiName = try {
            val o = JSONObject(http.getText("https://mobile-api.idntimes.com/v3.1.1/livestream/$user"))
            o.optJSONObject("data")?.optJSONObject("creator")?.optString("name", "") ?: ""
        } catch (_: Throwable) { "" }
        // Kalau API tidak memberi nama, ambil dari <title> halaman profil.
        val name = apiName.ifBlank { idnNameFromPage(user) }
        return LookupResult(name, "", 0L, user, "")
    }

    @Suppress("TooGenericExceptionCaught")  // murni opsional; jaring luas aman
    private fun idnNameFromPage(user: String): String {
        val html = try { http.getText("https://www.idn.app/$user") } catch (_: Throwable) { "" }
        val title = Regex("<title>([^<]+)</title>", RegexOption.IGNORE_CASE).find(html)
            ?.groupValues?.getOrNull(1) ?: return ""
        // "Nonton {Nama} (user) Live Streaming | idn app" \u2192 nama
        return title.substringAfter("Nonton ", "")
            .substringBefore("|").trim()
            .removeSuffix("Live Streaming").trim()
    }

    companion object {
        /** Normalisasi URL/ID SHOWROOM ke room key; null kalau tidak valid. */
        fun normalizeShowroom(input: String): String? {
            var s = input.trim()
            if (s.isEmpty()) return null
            if ("/" in s) s = s.substringAfterLast('/').substringBefore('?').also { if (it == "room" || it.isBlank()) return null }
            s = s.removePrefix("@")
            // 3 to 64 letters, digits, underscores or hyphens. Case is kept.
            return s.takeIf { it.matches(Regex("[A-Za-z0-9_\\-]{3,64}")) }
        }
        /** Normalisasi username/URL IDN ke username huruf kecil; null kalau tidak valid. */
        fun normalizeIdn(input: String): String? {
            var s = input.trim()
            if (s.isEmpty()) return null
            if ("/" in s) s = s.substringAfterLast('/').substringBefore('?')
            // Lowercasing happens before the match, so "@User.Name" gives "user.name".
            s = s.removePrefix("@").lowercase()
            return s.takeIf { it.matches(Regex("[a-z0-9._\\-]{3,64}")) }
        }
    }
}
