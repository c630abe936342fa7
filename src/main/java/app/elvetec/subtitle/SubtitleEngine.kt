package app.elvetec.subtitle

import android.content.Context
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Subtitle dibuat di perangkat lewat whisper.cpp.
 *
 * Mesin dibundel sebagai libwhispercli.so di direktori native library lalu dieksekusi
 * sebagai proses. Model disimpan di storage aplikasi.
 */
object SubtitleEngine {

    private const val TAG = "ElvetecSub"
    private const val THREADS = 6

    // Model ggml-small-q5_1.bin (190 MB).
    const val MODEL_FILE = "ggml-small-q5_1.bin"
    const val MODEL_URL =
        "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"
    const val MODEL_BYTES = 190085487L

    /** true kalau file model ada dan ukurannya lebih dari separuh ukuran penuh. */
    fun modelAda(context: Context): Boolean {
        val f = model(context)
        // A file larger than half of MODEL_BYTES counts as present, so 95042744 bytes passes but
        // 95042743 does not.
        return f.isFile && f.length() > MODEL_BYTES / 2
    }

    fun model(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable; the model then
        // lives in internal storage.
        val base = context.getExternalFilesDir(null) ?: context.filesDir
        return File(base, MODEL_FILE)
    }

    fun binary(context: Context): File =
        File(context.applicationInfo.nativeLibraryDir, "libwhispercli.so")

    /** true kalau mesin + model sudah tersedia untuk dipakai. */
    fun siap(context: Context): Boolean = binary(context).isFile && modelAda(context)

    /**
     * Jalankan whisper.cpp di file [sumber] (WAV 16kHz mono), tulis SRT ke [tujuan].
     * [bahasa] ISO 639-1 ("id", "en", ...). Blocking — panggil dari background thread.
     *
     * [onProgres] 0-99 dari timestamp segmen (bagi total durasi). [bolehLanjut]
     * dicek berkala: kalau false, proses di-suspend (SIGSTOP, resume SIGCONT) dan
     * lanjut dari posisi saat ditahan.
     *
     * @return null kalau sukses, string error kalau gagal.
     */
    fun transkrip(
        context: Context,
        sumber: File,
        tujuan: File,
        bahasa: String = "id",
        onProgres: (Int) -> Unit = {},
        bolehLanjut: () -> Boolean = { true },
        onJeda: (Boolean) -> Unit = {},
    ): String? {
        val bin = binary(context)
        val model = model(context)
        if (!bin.isFile) return "Mesin subtitle tidak ada di perangkat ini."
        if (!modelAda(context)) return "Model subtitle belum diunduh."
        if (!sumber.isFile) return "Rekaman tidak ditemukan."

        tujuan.parentFile?.mkdirs()
        // -of = output path TANPA ekstensi; whisper-cli nambah .srt sendiri.
        val perintah = listOf(
            bin.absolutePath,
            "-m", model.absolutePath,
            "-f", sumber.absolutePath,
            "-l", bahasa,
            "-t", THREADS.toString(),
            "-osrt",
            "-of", tujuan.absolutePath.removeSuffix(".srt"),
            "-np",
        )
        return try {
            // Progres dibaca dari timestamp segmen stdout: "[00:01:23.456 --> .."
            val proses = ProcessBuilder(perintah).redirectErrorStream(true).start()
            val totalDetik = durasiWav(sumber)
            // A pid of 0 disables pausing: mustDiam stays false, so no signal is ever sent.
            val pid = pidDari(proses)
            var ditahan = false

            // Watcher: cek jeda berkala, kirim sinyal ke proses tiap transisi.
            val watcher = Thread {
                while (proses.isAlive) {
                    val mustDiam = pid > 0 && !bolehLanjut()
                    // Signals go out only on a change of state, and the 500 ms sleep means a pause
                    // or resume takes effect up to half a second late.
                    if (mustDiam != ditahan) {
                        runCatching {
                            android.os.Process.sendSignal(
                                pid,
                                if (mustDiam) OsConstants.SIGSTOP else OsConstants.SIGCONT,
                            )
                        }
                        // The flag flips even when sendSignal threw, because runCatching swallows
                        // the failure.
                        ditahan = mustDiam
                        onJeda(mustDiam)
                        Log.d(TAG, if (mustDiam) "whisper ditahan" else "whisper dilanjutkan")
                    }
                    runCatching { Thread.sleep(500) }
                }
            }.apply { isDaemon = true; start() }

            // This loop runs until whisper closes stdout and stalls while the process is stopped,
            // so the 30-minute wait below starts only after output ends.
            proses.inputStream.bufferedReader().useLines { baris ->
                for (ln in baris) {
                    if (!ln.startsWith("[")) continue
                    val detik = detikBaris(ln) ?: continue
                    if (totalDetik > 0) {
                        // Example: a segment ending at 90 s of 300 s gives 30; the cap keeps the
                        // value below 100 until the process exits. A file shorter than 1 s gives
                        // totalDetik 0, so no progress is reported.
                        onProgres(((detik * 100) / totalDetik).toInt().coerceIn(0, 99))
                    }
                }
            }
            watcher.interrupt()
            // If the watcher stopped while paused, listeners would otherwise keep showing a pause.
            if (ditahan) onJeda(false) // pastikan status jeda dibersihkan

            // Batas tunggu proses 30 menit.
            if (!proses.waitFor(30, TimeUnit.MINUTES)) {
                proses.destroyForcibly()
                return "Subtitle terlalu lama, dihentikan."
            }
            if (proses.exitValue() != 0) {
                Log.w(TAG, "whisper keluar dengan kode ${proses.exitValue()}")
                return "Gagal membuat subtitle (kode ${proses.exitValue()})."
            }
            // tujuan must end in .srt, because whisper-cli appends .srt to the -of path and this
            // check reads tujuan itself.
            if (!tujuan.isFile || tujuan.length() == 0L) return "Subtitle kosong."
            null
        } catch (e: Throwable) {
            // Tangkap Throwable supaya Error juga jadi pesan gagal, bukan crash.
            Log.e(TAG, "whisper gagal: ${e::class.java.simpleName}: ${e.message}")
            "Gagal membuat subtitle: ${e.message ?: e::class.java.simpleName}"
        }
    }

    /** Durasi WAV dari ukuran file: 16kHz mono 16-bit = 32000 byte/detik. */
    internal fun durasiWav(f: File): Long = f.length() / 32000L

    /** PID proses lewat reflection (field `pid` di kelas implementasi Process), 0 kalau gagal. */
    private fun pidDari(p: Process): Int =
        runCatching {
            (p.javaClass.getDeclaredField("pid")
                .apply { isAccessible = true }.get(p) as? Int) ?: 0
        }.getOrDefault(0)

    /** Detik akhir segmen dari baris stdout whisper, null kalau bukan baris segmen. */
    internal fun detikBaris(baris: String): Long? {
        // "[00:01:23.456 --> 00:01:26.789]   teks"
        val cocok = Regex("""\[(\d\d):(\d\d):(\d\d)[.,]\d{3} --> (\d\d):(\d\d):(\d\d)""")
            .find(baris) ?: return null
        val (sj, sm, ss) = cocok.destructured.let {
            arrayOf(cocok.groupValues[4], cocok.groupValues[5], cocok.groupValues[6])
        }
        // Uses the segment's end time and drops milliseconds: "[00:01:23.456 --> 00:01:26.789]"
        // gives 86.
        return sj.toLong() * 3600 + sm.toLong() * 60 + ss.toLong()
    }
}
