package app.elvetec.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import app.elvetec.net.LicenseApi
import app.elvetec.net.LicenseApiException
import app.elvetec.net.LicenseMessage
import app.elvetec.net.OnlineLicense
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Status lisensi (tier) diambil dari server lisensi dan disimpan di
 * SharedPreferences "license".
 */
class LicenseStore(context: Context) {

    private val appContext = context.applicationContext

    private val p = appContext
        .getSharedPreferences("license", Context.MODE_PRIVATE)

    private val api = LicenseApi()

    // Pesan operator yang sudah dilihat user, supaya tidak muncul lagi.
    private var seenMessages = p.getStringSet("seenMsg", emptySet())?.toSet() ?: emptySet()

    /** Pesan operator tersimpan yang BELUM ditutup. */
    fun pendingMessages(): List<LicenseMessage> {
        val arr = p.getString("pendingMsg", null) ?: return emptyList()
        val a = runCatching { org.json.JSONArray(arr) }.getOrNull() ?: return emptyList()
        val out = ArrayList<LicenseMessage>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id", "");
            val t = o.optString("text", "")
            // Entries with no id or no text are skipped, and so are ids already seen, so a stale
            // queue never resurfaces a dismissed message.
            if (id.isEmpty() || t.isEmpty() || seenMessages.contains(id)) continue
            out.add(LicenseMessage(id, t, o.optLong("at", 0)))
        }
        return out
    }

    /** Tandai satu pesan sudah dilihat → tidak akan muncul lagi sesudahnya. */
    fun dismissMessage(id: String) {
        // Marked seen first, so the pendingMessages() call below already leaves this id out even
        // if it was queued more than once.
        seenMessages = seenMessages + id
        p.edit().putStringSet("seenMsg", seenMessages).apply()
        // buang dari antrean tersimpan
        val rest = pendingMessages().filter { it.id != id }
        simpanAntrean(rest)
    }

    private fun simpanAntrean(list: List<LicenseMessage>) {
        val a = org.json.JSONArray()
        for (m in list) a.put(org.json.JSONObject().put("id", m.id).put("text", m.text).put("at", m.at))
        p.edit().putString("pendingMsg", a.toString()).apply()
    }

    val key: String get() = p.getString("key", "") ?: ""
    val lastCheckAt: Long get() = p.getLong("lastCheck", 0L)
    val lastError: String? get() = p.getString("lastError", null)

    // Identitas perangkat = SHA-256(Android ID), dihitung sekali lalu disimpan.
    // Yang dikirim ke server hanya hash-nya, bukan pengenal mentah.
    fun deviceId(): String {
        var d = p.getString("device", "") ?: ""
        if (d.isBlank()) {
            val raw = Settings.Secure.getString(
                appContext.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: "unknown"
            d = sha256(raw)
            p.edit().putString("device", d).apply()
        }
        return d
    }

    /** Epoch-millis kedaluwarsa (dari server), atau null bila tidak ada. */
    fun expiryMillis(): Long? = p.getLong("onlineExpires", 0L).let { if (it <= 0) null else it }

    fun tierNow(now: Long = System.currentTimeMillis()): Tier = LicenseResolver.resolve(
        now = now,
        lastCheckAt = lastCheckAt,
        onlineTier = p.getString("onlineTier", null),
        onlineExpiresAt = expiryMillis(),
        failed = p.getBoolean("failed", false),
        maxStaleMs = MAX_STALE_MS,
    )

    /**
     * Aktifkan kunci (wajib online). Mengembalikan hasil agar UI menampilkan kode.
     */
    fun activate(raw: String): ActivateResult {
        // Root locale keeps uppercasing independent of the device language, so the same code
        // always produces the same key.
        val k = raw.trim().uppercase(Locale.ROOT)
        if (k.isBlank()) return ActivateResult(false, null, null, "kode kosong")
        return try {
            val r = api.activate(k, deviceId())
            save(k, r)
            ActivateResult(true, r.tier, r.expiresAt, "online")
        } catch (e: LicenseApiException) {
            // On a server rejection the key is still stored, with failed set, so refresh() has a
            // key to retry.
            p.edit().putString("key", k).putBoolean("failed", true)
                .putString("lastError", e.errorCode).apply()
            ActivateResult(false, null, null, errorText(e.errorCode))
        } catch (_: Exception) {
            // When the server can't be reached, no key is stored, so a first activation made
            // offline leaves refresh() returning NONE.
            p.edit().putString("lastError", "offline").apply()
            ActivateResult(false, null, null, "server tidak terjangkau")
        }
    }

    /**
     * Validasi ulang ke server untuk kunci tersimpan. Throttle [REFRESH_MS].
     *  • Kegagalan TRANSIENT → tier dihitung ulang dari data tersimpan.
     *  • Kegagalan lain (kunci dicabut/kedaluwarsa/salah) → langsung terkunci.
     */
    fun refresh(force: Boolean = false): Tier {
        val k = key
        if (k.isBlank()) return Tier.NONE
        val now = System.currentTimeMillis()
        // lastCheck changes only in save(), so after a failed check the next call goes to the
        // server again.
        if (!force && now - lastCheckAt < REFRESH_MS) return tierNow(now)

        try {
            val r = api.check(k, deviceId())
            save(k, r)
            // Dedupe pesan operator terhadap yang sudah dilihat & yang sudah
            // antre (by id), lalu simpan ke antrean.
            val fresh = r.messages.filter { it.id !in seenMessages }
            if (fresh.isNotEmpty()) {
                // Existing queue entries come first, and distinctBy keeps the first copy of each
                // id, so queue order is preserved.
                val merged = (pendingMessages() + fresh).distinctBy { it.id }
                simpanAntrean(merged)
            }
            // Uses a fresh time because save() has just rewritten lastCheck.
            return tierNow()
        } catch (e: LicenseApiException) {
            // Transient errors leave failed and lastCheck untouched, so the tier comes from the
            // last good data until MAX_STALE_MS runs out.
            return if (isTransient(e.errorCode)) {
                p.edit().putString("lastError", e.errorCode).apply()
                tierNow(now)
            } else {
                // kunci dicabut/kedaluwarsa/salah → TERKUNCI segera.
                p.edit().putBoolean("failed", true)
                    .putString("lastError", e.errorCode).apply()
                Tier.NONE
            }
        } catch (_: Exception) {
            p.edit().putString("lastError", "offline").apply()
            return tierNow(now)
        }
    }

    /** Lepas kunci → terkunci. */
    fun clear() { p.edit().clear().apply() }

    /**
     * The server gives expiresAt in seconds; it is stored in millis, for example 90 becomes
     * 90_000. A null value is stored as 0, which expiryMillis() reads as no expiry.
     */
    private fun save(key: String, r: OnlineLicense) {
        p.edit()
            .putString("key", key)
            .putString("onlineTier", r.tier.name)
            .putLong("onlineExpires", (r.expiresAt ?: 0L) * 1000L)
            .putLong("lastCheck", System.currentTimeMillis())
            .putBoolean("failed", false)
            .putString("token", r.token)
            .remove("lastError")
            .apply()
    }

    private fun errorText(code: String): String = when (code) {
        "unknown_key" -> "kode tidak dikenal"
        "revoked" -> "kode dicabut"
        "expired" -> "kode kedaluwarsa"
        "device_mismatch" -> "kode sudah dipakai perangkat lain"
        "device_limit" -> "kuota perangkat penuh"
        "rate_limited" -> "terlalu banyak percobaan, tunggu sebentar"
        "server_error" -> "server lisensi sedang bermasalah"
        "offline", "timeout" -> "server tidak terjangkau"
        "missing_fields" -> "kode kosong"
        else -> "gagal memeriksa lisensi"
    }

    /**
     * Kotlin's toByteArray() uses UTF-8, and the output is 64 lowercase hex characters.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        const val REFRESH_MS = 60_000L            // throttle panggilan ke server
        const val MAX_STALE_MS = 10 * 60_000L     // batas umur data tersimpan

        // Kegagalan transient: tidak menandai kunci sebagai gagal.
        private val TRANSIENT = setOf("offline", "timeout", "rate_limited", "server_error")

        /**
         * A null code is never transient.
         */
        fun isTransient(code: String?): Boolean = code != null && code in TRANSIENT

        /** Kode error yang dianggap FINAL (bukan transient dan bukan "none"). */
        fun isFatal(code: String?): Boolean =
            code != null && code !in TRANSIENT && code != "none"

        /** Teks alasan untuk kode error; kosong bila tidak ada kode. */
        fun describeError(code: String?): String = if (code.isNullOrBlank()) "" else when (code) {
            "unknown_key" -> "kode tidak dikenal"
            "revoked" -> "kode dicabut"
            "expired" -> "kode kedaluwarsa"
            "device_mismatch" -> "kode sudah dipakai perangkat lain"
            "device_limit" -> "kuota perangkat penuh"
            "rate_limited" -> "terlalu banyak percobaan, tunggu sebentar"
            "server_error" -> "server lisensi sedang bermasalah"
            "offline", "timeout" -> "server tidak terjangkau"
            "missing_fields" -> "kode kosong"
            else -> "gagal memeriksa lisensi"
        }
    }
}
