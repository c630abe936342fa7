package app.elvetec.net

import app.elvetec.data.Tier
import org.json.JSONException
import org.json.JSONObject

/** Parser respons validasi lisensi. Murni (JSON → objek) agar bisa di-unit-test
 *  tanpa jaringan. */
object LicenseResponseParser {

    /** Struktur tak terduga → JSONException; `ok` false → LicenseApiException. */
    @Throws(JSONException::class)
    fun parse(json: String): OnlineLicense {
        val o = JSONObject(json)
        if (!o.optBoolean("ok", false)) {
            val msg = o.optString("error", "unknown")
            throw LicenseApiException(msg, msg)
        }
        // An unknown or missing tier falls back to Tier.NONE instead of failing the parse.
        // Uppercasing lets a lowercase value match the enum constant name.
        val tier = runCatching { Tier.valueOf(o.optString("tier", "").uppercase()) }
            .getOrDefault(Tier.NONE)
        // A missing or JSON-null expires_at gives null, not 0.
        val expiresAt = if (o.isNull("expires_at")) null else o.optLong("expires_at", 0L)
        // Pesan: id dan teks di-trim, at default 0.
        val messages = ArrayList<LicenseMessage>()
        val arr = o.optJSONArray("messages")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val id = m.optString("id", "").trim()
                val text = m.optString("text", "").trim()
                // Blank values after trimming count as missing.
                if (id.isEmpty() || text.isEmpty()) continue   // pesan tanpa id atau teks dilewati
                messages.add(LicenseMessage(id, text, m.optLong("at", 0L)))
            }
        }
        return OnlineLicense(
            tier = tier,
            expiresAt = expiresAt,
            token = o.optString("token", ""),
            tokenExp = o.optLong("token_exp", 0),
            messages = messages,
        )
    }
}
