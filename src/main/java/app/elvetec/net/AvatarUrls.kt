package app.elvetec.net

import org.json.JSONObject

/** Cari URL foto profil akun dari API yang sama dengan Lookup; null kalau tak ada. */
class AvatarUrls(private val http: Http = Http()) {
    /** [potongKanan] = gambar lebar, orangnya di sisi kanan. */
    data class Asset(val url: String, val potongKanan: Boolean)

    /** Foto kreator IDN (mobile-api data.creator.image_url). */
    fun idn(key: String): Asset? = runCatching {
        val o = JSONObject(http.getText("https://mobile-api.idntimes.com/v3.1.1/livestream/$key"))
        o.optJSONObject("data")?.optJSONObject("creator")?.optString("image_url", "")
    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { Asset(it, potongKanan = false) }

    /** Gambar room SHOWROOM (api/room/profile image), banner lebar. */
    fun showroom(key: String): Asset? = runCatching {
        val roomId = ShowroomApi(http).status(key).roomId
        JSONObject(http.getText("https://www.showroom-live.com/api/room/profile?room_id=$roomId")).optString("image", "")
    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { Asset(it, potongKanan = true) }
}
