/*
 * Stand-in for media3's HLS module (media3-exoplayer-hls), which Maven Central does not serve at the
 * player's version (1.11.1). DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for .m3u8
 * URLs. This one reads the media playlist once (after a master playlist's first variant) and plays its
 * segments in order as MPEG-TS; it does not refresh a live playlist or switch variants.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

class HlsMediaSource private constructor(
    private val item: MediaItem,
    private val data: DataSource.Factory,
) : CompositeMediaSource<Unit>() {

    class Factory(private val data: DataSource.Factory) : MediaSource.Factory {
        /**
         * Both setters ignore their argument and return this. Media3's HlsMediaSource.Factory
         * stores the DRM provider and the load-error policy and uses them for the sources it
         * creates.
         */
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, data)
    }

    private var segments: MediaSource? = null

    override fun getMediaItem() = item

    override fun prepareSourceInternal(transfer: TransferListener?) {
        super.prepareSourceInternal(transfer)
        var uri = item.localConfiguration!!.uri
        var lines = read(uri)
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            uri = UriUtil.resolveToUri(uri.toString(), lines.first { it.isNotBlank() && !it.startsWith("#") })
            lines = read(uri)
        }
        val all = ConcatenatingMediaSource2.Builder().setMediaItem(item)
        var durationMs = C.TIME_UNSET
        // Tags other than #EXTINF, #EXT-X-KEY included, are skipped, so encrypted segments are not
        // decrypted as media3's HLS source would do.
        for (line in lines) when {
            line.startsWith("#EXTINF:") -> durationMs = (line.substringAfter(':').substringBefore(',').toDouble() * 1000).toLong()
            line.isNotBlank() && !line.startsWith("#") -> all.add(
                ProgressiveMediaSource.Factory(data).createMediaSource(MediaItem.fromUri(UriUtil.resolveToUri(uri.toString(), line))),
                durationMs,
            )
        }
        segments = all.build().also { prepareChildSource(Unit, it) }
    }

    private fun read(uri: Uri): List<String> {
        val source = data.createDataSource()
        try {
            source.open(DataSpec(uri))
            return String(DataSourceUtil.readToEnd(source)).lines().map { it.trim() }
        } finally {
            source.close()
        }
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, timeline: Timeline) =
        refreshSourceInfo(timeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = segments!!.releasePeriod(mediaPeriod)
}
