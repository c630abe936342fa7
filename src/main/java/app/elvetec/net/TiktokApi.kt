package app.elvetec.net

/** Orkestrasi panggilan API TikTok Live (cek status / ambil URL HLS). Cookie di-inject. */
class TiktokApi(private val http: Http = Http(), private val cookie: () -> String = { "" }) {

    private fun header(u: String): Map<String, String> {
        val h = mutableMapOf("Referer" to "https://www.tiktok.com/@$u/live")
        val c = cookie()
        // A blank cookie leaves the Cookie header out, so the request goes without a session.
        if (c.isNotBlank()) h["Cookie"] = c
        return h
    }

    fun status(username: String): TiktokStatus {
        // An invalid handle returns not-live at once, with no network call.
        val u = TiktokParser.normalize(username) ?: return TiktokStatus(false, 0, "", "")
        val body = String(http.getBytes(
            "https://www.tiktok.com/api-live/user/room/?aid=1988&app_name=tiktok_web&device_platform=web_pc&uniqueId=$u&sourceType=54",
            header(u)), Charsets.UTF_8)
        return TiktokParser.parse(body)
    }

    /**
     * Verifikasi tempel-cookie: sapa TikTok passport dgn cookie, kembalikan nama
     * akun jika sesi aktif, null jika cookie mati/ditolak. Apa pun error → null.
     */
    fun verifikasiSesi(cookieHeader: String): String? = try {
        // Blank input returns null before any request is made.
        if (cookieHeader.isBlank()) null else {
            val body = String(
                http.getBytes(
                    "https://www.tiktok.com/passport/web/account/info/?aid=1988",
                    mapOf("Cookie" to cookieHeader, "Referer" to "https://www.tiktok.com/"),
                ),
                Charsets.UTF_8,
            )
            // The cookie is sent only here, not stored or read from the injected cookie source.
            TiktokSession.namaAkun(body)
        }
    } catch (_: Throwable) {
        null
    }
}
