// Stand-in for ffmpeg-kit (no longer served): runs Debian's ffmpeg/ffprobe (/usr/bin) as processes.
package com.arthenica.ffmpegkit

class FFmpegSession : AbstractSession()

object FFmpegKit {
    /** Jalankan ffmpeg dengan [cmd] (argumen tanpa nama program), tunggu sampai selesai. */
    @JvmStatic fun execute(cmd: String): FFmpegSession =
        FFmpegSession().apply { run("/usr/bin/ffmpeg", AbstractSession.split(cmd), mergeErr = true) }
}
