/*
 * Wraps HttpURLConnection for single GET and JSON POST calls that share one user agent and fixed
 * timeouts. Each call opens its own connection and reads the whole body from the success or error
 * stream. It always disconnects in finally, and any status outside 200..299 becomes an
 * HttpException carrying at most the first 200 characters of the body.
 */
package app.elvetec.net

import java.net.HttpURLConnection
import java.net.URL

open class Http(
    private val ua: String = "Mozilla/5.0 (Linux; Android 13) elvetec/1.0",
) {
    /** GET sebagai byte. Melempar bila kode respons bukan 2xx. */
    open fun getBytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        // Timeouts are in milliseconds: 15 s to connect and 20 s per read.
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("User-Agent", ua)
        // Caller headers are set after User-Agent, so a User-Agent entry in headers replaces the
        // default.
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        return try {
            val code = c.responseCode
            // errorStream can be null, so a 404 with no body throws HttpException(404, "").
            val bytes = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (code !in 200..299) throw HttpException(code, String(bytes, Charsets.UTF_8).take(200))
            bytes
        } finally {
            c.disconnect()
        }
    }

    /** GET JSON/teks. Melempar bila kode respons bukan 2xx. */
    open fun getText(url: String): String = String(getBytes(url), Charsets.UTF_8)

    /** POST JSON, melempar bila kode respons bukan 2xx. */
    open fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap()): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("User-Agent", ua)
        c.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        return try {
            // The body is written before responseCode is read, because reading the code sends the
            // request.
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // respons bukan 2xx dibaca dari errorStream
            val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) throw HttpException(code, body.take(200))
            body
        } finally {
            c.disconnect()
        }
    }
}
