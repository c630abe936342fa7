/*
 * Player listener that writes the playing flag, the last error's code name and the display aspect
 * ratio into Compose states that the screen reads.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class PlayerScreenListener internal constructor(
    private val main: MutableState<Boolean>,
    private val gagal: MutableState<String?>,
    private val rasio: MutableState<Float>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { main.value = playing }
    override fun onPlayerError(error: PlaybackException) {
        gagal.value = error.errorCodeName
    }
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero-sized reports leave the previous ratio in place and avoid dividing by zero.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Display aspect ratio, corrected for non-square pixels
            val rasioPiksel = if (videoSize.pixelWidthHeightRatio > 0f) {
                videoSize.pixelWidthHeightRatio
            } else {
                // A non-positive pixel ratio is treated as square pixels.
                1f
            }
            // For example, 1440x1080 with a pixel ratio of 4/3 gives 1440 * 1.333 / 1080 ≈ 1.78.
            rasio.value = videoSize.width * rasioPiksel / videoSize.height
        }
    }
}
