/*
 * Posts a license key and device id to the activate or check endpoint. It parses both success and
 * error replies through LicenseResponseParser into an OnlineLicense.
 */
package app.elvetec.net

import org.json.JSONObject

/**
 * Klien API lisensi.
 * activate: aktivasi kunci. check: cek status kunci.
 */
class LicenseApi(
    private val baseUrl: String = Endpoints.license,
    private val http: Http = Http(),
) {
    fun activate(key: String, deviceId: String): OnlineLicense = call("/v1/activate", key, deviceId)
    fun check(key: String, deviceId: String): OnlineLicense = call("/v1/check", key, deviceId)

    private fun call(path: String, key: String, deviceId: String): OnlineLicense {
        val body = JSONObject()
            .put("key", key.trim().uppercase())
            .put("device_id", deviceId)
            .toString()
        // Trimming a trailing slash avoids a double slash when baseUrl ends with one.
        val url = "${baseUrl.trimEnd('/')}$path"
        return try {
            // Respons bukan 2xx tetap diparse dari body error, bukan dilempar.
            LicenseResponseParser.parse(http.postJson(url, body))
        } catch (e: HttpException) {
            LicenseResponseParser.parse(e.body)
        }
    }
}
