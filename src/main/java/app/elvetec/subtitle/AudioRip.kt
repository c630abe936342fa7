package app.elvetec.subtitle

import android.content.Context
import app.elvetec.record.FfmpegKitAman
import java.io.File

/** Mengekstrak trek audio jadi PCM 16 kHz mono (.wav) lewat FFmpegKit. */
object AudioRip {

    /** Null kalau sukses; pesan error kalau gagal. [batasDetik] membatasi durasi lewat opsi FFmpeg. */
    fun wav(context: Context, sumber: File, tujuan: File, batasDetik: Int? = null): String? {
        if (!sumber.isFile) return "Rekaman tidak ditemukan."
        // Create the output folder first, because FFmpeg does not create missing directories.
        tujuan.parentFile?.mkdirs()
        val perintah = buildList {
            add("-hide_banner")
            add("-y")
            if (batasDetik != null) {
                // Placed before -i, so -t applies to the input and FFmpeg reads at most batasDetik
                // seconds of the source.
                add("-t")
                add(batasDetik.toString())
            }
            add("-i")
            add(sumber.absolutePath)
            add("-vn")
            add("-ar")
            add("16000")
            add("-ac")
            add("1")
            add("-c:a")
            add("pcm_s16le")
            add(tujuan.absolutePath)
        }
        return FfmpegKitAman.jalankan(perintah.toTypedArray(), tujuan, "ElvetecSub")
    }
}
