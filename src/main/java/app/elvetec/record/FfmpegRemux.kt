/*
 * Turns recorded segment files into one MP4 with FFmpegKit, and reads durations with FFprobe, but
 * only when the device's first ABI is arm64-v8a; otherwise the public methods return null, 0 or
 * false so callers can fall back. A single input is stream-copied straight into the target MP4.
 * Several inputs are each transmuxed to a temporary part MP4, given silent audio when probing
 * finds none, and then joined through a concat list file. Outputs not larger than about 1024 bytes
 * count as failures and are deleted. Temporary part, list and silent files are removed after use.
 */
package app.elvetec.record

import android.os.Build
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File

/**
 * Gabung + perbaiki segmen jadi MP4.
 * Jika libffmpegkit bermasalah (mis. ABI emulator bukan arm64), dilewati — caller pakai TsRemuxer.
 */
object FfmpegRemux {
    private const val TAG = "ElvetecFfmpeg"

    /**
     * Computed once and cached. Only the first listed ABI is compared, so a device that lists
     * arm64-v8a second still counts as unsupported. Any failure while reading the ABIs is treated
     * as unsupported.
     */
    private val abiSupported: Boolean by lazy {
        val supported = runCatching {
            Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
        }.getOrDefault(false)
        if (!supported) {
            Log.w(TAG, "FFmpeg dilewati: libffmpegkit tidak ada di ABI ${Build.SUPPORTED_ABIS.joinToString()} → pakai TsRemuxer")
        }
        supported
    }

    /** true/false = sudah diketahui; null = ffprobe tidak berhasil menentukan. */
    private fun audioState(f: File): Boolean? = runCatching {
        if (!abiSupported) return null
        // The `return null` inside runCatching returns from audioState itself, because the lambda
        // is inline.
        val streams = FFprobeKit.getMediaInformation(f.absolutePath).mediaInformation?.streams
        // No streams at all gives null rather than false, so silent audio is only added when the
        // probe lists streams and none of them is audio.
        if (streams.isNullOrEmpty()) null else streams.any { it.type == "audio" }
    }.getOrNull()

    /** Gabung banyak segmen → satu mp4. Return File hasil atau null. */
    fun remuxMany(sources: List<File>, dst: File): File? {
        if (!abiSupported) return null
        // Files of 4096 bytes or less are dropped. For example, segments of 2 KB, 80 KB and 90 KB
        // leave two inputs, which takes the multi-part path below.
        val inputs = sources.filter { it.exists() && it.length() > 4096L }
        if (inputs.isEmpty()) return null
        // Removes any old output, so the size and existence checks below only see what this run
        // writes.
        if (dst.exists()) dst.delete()

        // Lebih dari satu file → transmux tiap bagian lalu gabung pakai concat demuxer.
        if (inputs.size > 1) return remuxPartsLaluGabung(inputs, dst)

        val concat = File(dst.parentFile, dst.nameWithoutExtension + ".concat.txt")
        return try {
            val inArg = if (inputs.size == 1) {
                "-i \"${inputs.first().absolutePath}\""
            } else {
                concat.writeText(inputs.joinToString("\n") {
                    "file '${it.absolutePath.replace("'", "'\\''")}'"
                } + "\n")
                "-f concat -safe 0 -i \"${concat.absolutePath}\""
            }
            // Maps the first video stream and the optional first audio stream, where the trailing
            // `?` means missing audio is not an error. `-c copy` avoids re-encoding, `genpts`
            // regenerates timestamps, `make_zero` shifts the start to zero, and `faststart` puts
            // the index at the front of the file.
            val cmd = "-hide_banner -y $inArg -map 0:v:0 -map 0:a:0? -c copy -fflags +genpts -avoid_negative_ts make_zero -movflags +faststart \"${dst.absolutePath}\""
            Log.d(TAG, "remux ${inputs.size} file: $cmd")
            val session = FFmpegKit.execute(cmd)
            // Success needs both a success return code and an output file larger than 1024 bytes.
            val ok = ReturnCode.isSuccess(session.returnCode) && dst.exists() && dst.length() > 1024L
            if (!ok) {
                Log.e(TAG, "ffmpeg gagal rc=${session.returnCode?.value} : ${session.output?.takeLast(700)}")
                // A partial output left by a failed run is not a result.
                dst.delete()
            }
            // Kalau hasil ternyata tidak punya audio, ulang sekali dengan pola anullsrc
            // → tambahkan audio senyap.
            if (ok && audioState(dst) == false) {
                Log.w(TAG, "hasil tanpa audio — ulang dengan anullsrc")
                // The retry writes to a sibling file and replaces dst only if the retry succeeds.
                // If it fails, the existing audio-less dst is kept as the result.
                val silentDst = File(dst.parentFile, dst.nameWithoutExtension + ".silent.mp4")
                runCatching { silentDst.delete() }
                val silentCmd = FfmpegCmd.tambalSenyapDariDaftar(inArg, silentDst.absolutePath)
                val silentSession = FFmpegKit.execute(silentCmd)
                if (ReturnCode.isSuccess(silentSession.returnCode) && silentDst.exists() && silentDst.length() > 1024L) {
                    dst.delete()
                    if (silentDst.renameTo(dst)) Log.d(TAG, "remux OK (audio senyap ditambahkan) -> ${dst.name}")
                    else runCatching { silentDst.delete() }
                } else {
                    Log.e(TAG, "percobaan anullsrc gagal: ${silentSession.output?.takeLast(400)}")
                    runCatching { silentDst.delete() }
                }
            }
            // If dst was deleted for the swap but the rename then failed, dst no longer exists,
            // and this check returns null.
            if (dst.exists() && dst.length() >= 1024L) {
                Log.d(TAG, "remux OK -> ${dst.name} (${dst.length()} B)")
                dst
            } else { dst.delete(); null }
        } catch (e: Exception) {
            Log.e(TAG, "ffmpeg exception: ${e.javaClass.simpleName}: ${e.message}")
            dst.delete(); null
        } catch (e: Throwable) {
            Log.e(TAG, "ffmpeg fatal: ${e.javaClass.simpleName}: ${e.message}")
            dst.delete(); null
        } finally {
            runCatching { concat.delete() }
        }
    }

    /** Satu file → mp4 lewat remuxMany. */
    fun remux(src: File, dst: File): File? = remuxMany(listOf(src), dst)

    /**
     * Ukur durasi (ms) pakai ffprobe bawaan FFmpegKit.
     * Return null bila tidak bisa (ABI bukan arm64 / gagal).
     */
    fun durationMsOrNull(f: File): Long? {
        if (!abiSupported) return null
        return runCatching {
            // The `return null` exits durationMsOrNull directly. FFprobe reports duration as a
            // seconds string, so "12.345" becomes 12345 ms, and a missing or non-numeric value
            // gives null.
            val info = FFprobeKit.getMediaInformation(f.absolutePath).mediaInformation
                ?: return null
            val sec = info.duration?.toDoubleOrNull() ?: return null
            (sec * 1000).toLong()
        }.getOrNull()
    }

    /** 0 bila tidak terbaca. */
    fun durationMs(f: File): Long = durationMsOrNull(f) ?: 0L

    /** true bila FFmpegKit bisa dipakai (ABI arm64). */
    fun bisaUkurDurasi(): Boolean = abiSupported

    /**
     * Parts are written as `<dst name>_bag1.mp4`, `_bag2.mp4`, and so on, next to dst. If any part
     * fails, the whole join returns null. `ok` protects a successful dst from the cleanup in
     * finally.
     */
    private fun remuxPartsLaluGabung(parts: List<File>, dst: File): File? {
        val partMp4s = mutableListOf<File>()
        var ok = false
        try {
            for ((i, part) in parts.withIndex()) {
                val one = File(dst.parentFile, dst.nameWithoutExtension + "_bag${i + 1}.mp4")
                if (one.exists()) one.delete()
                if (!jalankanTransmux(part, one)) {
                    Log.e(TAG, "bagian ${i + 1} gagal ditransmux: ${part.name}")
                    runCatching { one.delete() }
                    return null
                }
                // Gives every part an audio track so all the concatenated parts share the same
                // stream layout.
                partMp4s.add(pastikanAdaAudio(one))
            }
            val list = File(dst.parentFile, dst.nameWithoutExtension + ".parts.txt")
            // Each single quote in a path becomes '\'' so the quoted `file` entries in the concat
            // list stay valid.
            list.writeText(partMp4s.joinToString("\n") {
                "file '${it.absolutePath.replace("'", "'\\''")}'"
            } + "\n")
            val cmd = FfmpegCmd.gabung(list.absolutePath, dst.absolutePath)
            Log.d(TAG, "gabung ${partMp4s.size} bagian mp4")
            val session = FFmpegKit.execute(cmd)
            list.delete()
            if (ReturnCode.isSuccess(session.returnCode) && dst.exists() && dst.length() >= 1024L) {
                Log.d(TAG, "gabung OK -> ${dst.name} (${dst.length()} B)")
                ok = true
                return dst
            }
            Log.e(TAG, "gabung bagian gagal: ${session.output?.takeLast(400)}")
            return null
        } catch (e: Throwable) {
            Log.e(TAG, "gabung bagian fatal: ${e.javaClass.simpleName}: ${e.message}")
            return null
        } finally {
            partMp4s.forEach { runCatching { it.delete() } }
            // On failure, only a leftover dst smaller than 1024 bytes is removed here. The part
            // files are deleted in every case.
            if (!ok && dst.exists() && dst.length() < 1024L) dst.delete()
        }
    }

    /**
     * Pastikan file hasil punya track audio; bila tidak ada, tambal dengan audio senyap.
     */
    private fun pastikanAdaAudio(f: File): File = when (audioState(f)) {
        // true = sudah punya audio
        true -> f
        // Patches in place: the silent copy replaces f under the same name. f is returned whether
        // or not patching worked, so callers cannot tell the two cases apart.
        false -> {
        Log.w(TAG, "bagian tanpa audio — tambal senyap: ${f.name}")
        val tmp = File(f.parentFile, f.nameWithoutExtension + ".silent.mp4")
        runCatching { tmp.delete() }
        val session = FFmpegKit.execute(FfmpegCmd.tambalSenyap(f.absolutePath, tmp.absolutePath))
        if (ReturnCode.isSuccess(session.returnCode) && tmp.exists() && tmp.length() > 1024L) {
            f.delete()
            if (!tmp.renameTo(f)) {
                Log.w(TAG, "gagal menimpa bagian senyap, file sementara dibuang")
                runCatching { tmp.delete() }
            }
        } else {
            Log.e(TAG, "tambal audio gagal: ${session.output?.takeLast(300)}")
            runCatching { tmp.delete() }
        }
        f
        }
        // null = ffprobe tidak menjawab; biarkan apa adanya.
        null -> {
            // An unknown audio state is left alone rather than patched.
            Log.w(TAG, "status audio tidak diketahui, tidak ditambal: ${f.name}")
            f
        }
    }

    /** Satu bagian → mp4 (transmux saja, hanya untuk konsumsi ffmpeg). */
    private fun jalankanTransmux(src: File, dst: File): Boolean {
        return try {
            val cmd = FfmpegCmd.transmux(src.absolutePath, dst.absolutePath)
            val session = FFmpegKit.execute(cmd)
            // Uses the same success rule as the other steps: a success return code and an output
            // larger than 1024 bytes. Any Throwable becomes false, so the caller treats it as a
            // failed part.
            ReturnCode.isSuccess(session.returnCode) && dst.exists() && dst.length() > 1024L
        } catch (e: Throwable) {
            Log.e(TAG, "transmux fatal ${src.name}: ${e.javaClass.simpleName}")
            false
        }
    }
}
