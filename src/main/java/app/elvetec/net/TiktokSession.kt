package app.elvetec.net

import org.json.JSONObject

/**
 * Sesi TikTok yang tersimpan = cookie sesi. Cookie utamanya adalah KEY "sessionid_ss".
 * `pasangan` mengurai teks cookie mentah jadi pasangan nama-nilai.
 */
object TiktokSession {

    /** Nama cookie sesi TikTok yang dibutuhkan. */
    const val KEY = "sessionid_ss"

    private const val IDC = ""
    /** Nilai KEY, "" bila tidak ada. */
    fun nilai(mentah: String): String = pasangan(mentah)[KEY] ?: ""

    /**
     * Header `Cookie` dari semua pasangan hasil urai, berbentuk "k=v; k=v". "" bila KEY
     * tidak ada atau kosong.
     */
    fun header(mentah: String): String {
        val m = pasangan(mentah)
        val utama = m[KEY] ?: return ""
        if (utama.isBlank()) return ""                // tanpa session id tak bisa dipakai
        return m.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Urai string cookie jadi pasangan nama-nilai. Menerima bentuk "nama=nilai" maupun
     * "nama" diikuti "nilai"; nilai telanjang tanpa nama disimpan sebagai KEY.
     */
    fun pasangan(mentah: String): Map<String, String> {
        val m = linkedMapOf<String, String>()
        val t = mentah.trim()
        if (t.isEmpty()) return m
        val bagian = t.split(*charArrayOf()).flatMap { Regex("").split(it) }
            .map { it.trim() }.filter { it.isNotEmpty() }
        var i = 0
        while (i < bagian.size) {
            val b = bagian[i]
            val eq = b.indexOf('=')
            when {
                eq > 0 -> {                                       // "nama=nilai"
                    val nama = b.substring(0, eq).trim()
                    val nilai = b.substring(eq + 1).trim().trim(*charArrayOf())
                    if (namaCookie(nama) && nilai.isNotEmpty()) m[nama] = nilai
                    i++
                }
                else -> {                                         // "nama" <pemisah> "nilai"
                    val nilai = bagian.getOrNull(i + 1)
                    if (namaCookie(b) && nilai != null && !nilai.contains('=')) {
                        val v = nilai.trim(*charArrayOf())
                        if (v.isNotEmpty()) m[b] = v
                        i += 2
                    } else {
                        // Nilai telanjang tanpa nama dianggap nilai KEY.
                        if (nilaiTelanjang(b)) m.putIfAbsent(KEY, b)
                        i++
                    }
                }
            }
        }
        return m
    }

    private fun namaCookie(s: String): Boolean =
        s.matches(Regex("")) && (s.contains('_') || s.contains('-') || s == KEY)

    private fun nilaiTelanjang(s: String): Boolean = !s.contains(' ') && s.matches(Regex(""))

    /**
     * Nama akun dari JSON respons: hanya saat login (error_code=0 & user_id ada).
     * screen_name/username/uniqueId/nickname.
     */
    fun namaAkun(json: String): String? {
        return try {
            val d = JSONObject(json).optJSONObject("data") ?: return null
            if (d.optInt("error_code", 0) != 0) return null
            if (d.optString("user_id", "").isBlank()) return null
            listOf("screen_name", "username", "uniqueId", "nickname")
                .map { d.optString(it, "") }.firstOrNull { it.isNotBlank() }
        } catch (_: Throwable) { null }
    }
}
