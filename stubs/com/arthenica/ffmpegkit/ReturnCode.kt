// Stand-in for ffmpeg-kit (no longer served): runs Debian's ffmpeg/ffprobe (/usr/bin) as processes.
package com.arthenica.ffmpegkit

/** Kode keluar proses; 0 = sukses. */
class ReturnCode(val value: Int) {
    companion object {
        @JvmStatic fun isSuccess(rc: ReturnCode?): Boolean = rc?.value == 0
    }
}
