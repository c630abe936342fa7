/*
 * Streams the model from SubtitleEngine.MODEL_URL on the IO dispatcher into a temporary .part file
 * next to the model, reporting whole-number progress through onPersen as bytes arrive. Once the
 * stream ends, the part file replaces the model only if it is at least half of
 * SubtitleEngine.MODEL_BYTES. Any exception is caught, logged, the part file removed and a
 * readable message returned, so the caller only has to tell null (success) from a string.
 */
package app.elvetec.subtitle

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mengunduh model whisper (ggml-small-q5_1) dari Hugging Face.
 * Unduhan ditulis dulu ke file .part, lalu dipindah ke lokasi model kalau ukurannya cukup.
 */
object ModelDownloader {

    private const val TAG = "ElvetecSub"

    /**
     * Null kalau berhasil. String pesan error kalau gagal - termasuk pengecekan ukuran minimal,
     * supaya unduhan yang terpotong TIDAK dianggap sebagai model yang valid.
     */
    suspend fun unduh(context: Context, onPersen: (Int) -> Unit): String? = withContext(Dispatchers.IO) {
        val tujuan = SubtitleEngine.model(context)
        val sementara = File(context.getExternalFilesDir(null) ?: context.filesDir, "${SubtitleEngine.MODEL_FILE}.part")
        runCatching { if (sementara.exists()) sementara.delete() }

        // Kept outside runCatching so the failure handler can still close a connection that was
        // opened before an exception was thrown.
        var terbuka: HttpURLConnection? = null
        runCatching {
            val koneksi = (URL(SubtitleEngine.MODEL_URL).openConnection() as HttpURLConnection).also { terbuka = it }
            koneksi.connectTimeout = 20000
            koneksi.readTimeout = 30000
            koneksi.instanceFollowRedirects = true
            koneksi.inputStream.use { input ->
                val total = koneksi.contentLengthLong.takeIf { it > 0 } ?: SubtitleEngine.MODEL_BYTES
                FileOutputStream(sementara).use { output ->
                    val buffer = ByteArray(65536)
                    var terbaca = 0L
                    var persenTerakhir = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        terbaca += n
                        // With 32,768,000 bytes read of 65,536,000 this gives 50. When the server
                        // sends no length, MODEL_BYTES is the divisor, and coerceIn caps the value
                        // at 100 if more bytes arrive than expected.
                        val persen = ((terbaca * 100) / total).toInt().coerceIn(0, 100)
                        // The read count only grows, so the callback fires once per new percent
                        // value, at most 101 times, instead of once per buffer.
                        if (persen != persenTerakhir) {
                            onPersen(persen)
                            persenTerakhir = persen
                        }
                    }
                    output.flush()
                }
            }
            koneksi.disconnect()
            // A short file returns here before the old model is deleted, so an existing model is
            // left in place.
            if (sementara.length() < SubtitleEngine.MODEL_BYTES / 2) {
                return@runCatching "Unduhan tidak lengkap. Coba lagi."
            }
            if (tujuan.exists()) tujuan.delete()
            // If the rename fails, the file is copied over the destination and the part file
            // deleted.
            if (!sementara.renameTo(tujuan)) {
                sementara.copyTo(tujuan, overwrite = true)
                sementara.delete()
            }
            null
        }.getOrElse { e ->
            Log.e(TAG, "unduh model gagal: ${e.javaClass.simpleName}: ${e.message}")
            // On the exception path the disconnect call above is skipped, so the connection is
            // closed here.
            terbuka?.disconnect()
            runCatching { sementara.delete() }
            "Gagal mengunduh model: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
