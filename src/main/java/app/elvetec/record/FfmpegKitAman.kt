package app.elvetec.record

import android.os.Build
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File

/**
 * Jalur eksekusi FFmpeg yang tahan crash. FFmpeg hanya dijalankan bila ABI utama
 * perangkat arm64-v8a; galat apa pun dari [FFmpegKit] ditangkap dan diubah jadi pesan.
 */
object FfmpegKitAman {

    /** false pada ABI selain arm64-v8a. Aman dipanggil dari thread mana pun. */
    private val abiDidukung: Boolean by lazy {
        val ok = runCatching {
            Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
        }.getOrDefault(false)
        if (!ok) {
            Log.w(
                "ElvetecFfmpeg",
                "FFmpeg dilewati: ABI ${Build.SUPPORTED_ABIS.toList()}",
            )
        }
        ok
    }

    /**
     * Eksekusi aman. Mengembalikan null bila hasil valid (file tujuan ada dan
     * tidak kosong), atau pesan galat yang ramah. Tidak pernah throw.
     */
    fun jalankan(
        cmd: Array<String>,
        harusAda: File,
        tag: String,
    ): String? {
        if (!abiDidukung) return "FFmpeg tidak tersedia di perangkat ini."
        return try {
            val sesi = FFmpegKit.execute(cmd.joinToString(" "))
            if (!ReturnCode.isSuccess(sesi.returnCode)) {
                val kode = sesi.returnCode?.value
                Log.e(tag, "ffmpeg rc=$kode: ${sesi.output?.takeLast(500)}")
                return "FFmpeg gagal (kode $kode)."
            }
            if (!harusAda.isFile || harusAda.length() < 1024) {
                Log.e(tag, "ffmpeg selesai tapi hasil kosong: ${harusAda.name}")
                return "Hasil ffmpeg kosong."
            }
            null
        } catch (t: Throwable) {
            // Throwable, bukan Exception: load lib/linkage bisa lempar Error.
            Log.e(tag, "ffmpeg error: ${t.javaClass.simpleName}: ${t.message}")
            "FFmpeg error: ${t.message ?: t.javaClass.simpleName}"
        }
    }
}
