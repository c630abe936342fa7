package app.elvetec.record

/**
 * Perintah FFmpeg yang digunakan Elvetec, dibuat sebagai fungsi murni dari path.
 */
object FfmpegCmd {

    /**
     * Remux: salin stream tanpa encode (-c copy), pilih video + audio pertama,
     * dan amankan timestamp agar MP4 tetap valid.
     */
    fun transmux(srcPath: String, dstPath: String): String =
        "-hide_banner -y -i \"$srcPath\" -map 0:v:0 -map 0:a:0? -c copy $UMUM " +
            "\"$dstPath\""

    /** Gabung urutan sebagian (stream copy) via concat demuxer. */
    fun gabung(listPath: String, dstPath: String): String =
        "-hide_banner -y -f concat -safe 0 -i \"$listPath\" -c copy " +
            "-movflags +faststart \"$dstPath\""

    /**
     * Sisipkan audio senyap (stereo, lewat lavfi anullsrc) untuk rekaman tanpa
     * audio agar stream audio ada dan panjangnya mengikuti video.
     */
    fun tambalSenyap(srcPath: String, dstPath: String): String =
        tambalSenyapDariDaftar("-i \"$srcPath\"", dstPath)

    /**
     * Stempel audio senyap ke seluruh [masukan] (argumen input ffmpeg). anullsrc
     * tanpa -t: berjalan terus, lalu -shortest memotongnya pada durasi video.
     */
    fun tambalSenyapDariDaftar(masukan: String, dstPath: String): String =
        "-hide_banner -y $masukan " +
            "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=48000 " +
            "-map 0:v:0 -map 1:a:0 -c:v copy -c:a aac -b:a 96k -shortest " +
            "$UMUM \"$dstPath\""

    private const val UMUM = "-fflags +genpts -avoid_negative_ts make_zero -movflags +faststart"
}
