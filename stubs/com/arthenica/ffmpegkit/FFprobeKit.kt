// Stand-in for ffmpeg-kit (no longer served): runs Debian's ffmpeg/ffprobe (/usr/bin) as processes.
package com.arthenica.ffmpegkit

import org.json.JSONObject

class StreamInformation(val type: String?)

/** [duration] dalam detik sebagai teks, seperti format.duration ffprobe. */
class MediaInformation(val streams: List<StreamInformation>?, val duration: String?)

class MediaInformationSession : AbstractSession() {
    /** Null bila ffprobe gagal atau JSON-nya tak terbaca. */
    val mediaInformation: MediaInformation? by lazy {
        if (!ReturnCode.isSuccess(returnCode)) return@lazy null
        runCatching {
            val j = JSONObject(output ?: "")
            val arr = j.optJSONArray("streams")
            val streams = List(arr?.length() ?: 0) {
                StreamInformation(arr!!.getJSONObject(it).optString("codec_type").ifEmpty { null })
            }
            MediaInformation(streams, j.optJSONObject("format")?.optString("duration")?.ifEmpty { null })
        }.getOrNull()
    }
}

object FFprobeKit {
    @JvmStatic fun getMediaInformation(path: String): MediaInformationSession =
        MediaInformationSession().apply {
            run("/usr/bin/ffprobe", listOf("-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path), mergeErr = false)
        }
}
