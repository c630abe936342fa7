package app.elvetec.net

import org.json.JSONObject

/**
 * Pemeriksa pembaruan: baca manifest versi, kembalikan UpdateInfo bila manifest berisi
 * versionCode dan url yang sah, selain itu null. Field yang tak dikenal diabaikan.
 */
class UpdateChecker(private val http: Http = Http()) {

    /** Null = manifest tanpa versionCode positif atau url. Versi terpasang lewat UpdateInstaller. */
    fun check(): UpdateInfo? {
        val body = http.getText(Endpoints.updateManifest)
        val j = JSONObject(body)
        val code = j.optInt("versionCode", 0)
        val url = j.optString("url", "")
        if (code <= 0 || url.isBlank()) return null
        return UpdateInfo(
            versionCode = code,
            versionName = j.optString("versionName", ""),
            apkUrl = url,
            notes = j.optString("notes", ""),
        )
    }
}
