/*
 * Tests the recording pipeline: HlsRecorder fetching and resuming a playlist from a local HTTP
 * server, FfmpegRemux joining parts, RecordingExporter failures that must keep every source part,
 * RecordingStore ordering session parts, and GalleryStore.enforceQuota. Several tests run the
 * host's ffmpeg to make real media, so they need ffmpeg on the PATH.
 */
package app.elvetec.record

import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.elvetec.standin.MediaStoreStandin
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun arm64() = ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))

    @Test fun hlsRecorderRecordsLocalPlaylistAndResumesFromSeq() {
        var playlist = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:1,\ns0.ts\n#EXTINF:1,\ns1.ts\n"
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves the current playlist for .m3u8 paths. Any other path gets the segment's file name
        // as its body, so the output file spells out which segments were written and in what
        // order.
        srv.createContext("/") { ex ->
            val p = ex.requestURI.path
            val b = if (p.endsWith(".m3u8")) playlist.toByteArray() else p.substringAfterLast('/').toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        srv.start()
        try {
            val url = "http://127.0.0.1:${srv.address.port}/live/index.m3u8"
            val out = File(tmp.root, "rec.ts")
            // One poll with no wait writes s0 and s1. lastSeq is 1: media sequence 0 plus two
            // segments, less one.
            val first = HlsRecorder().record(url, out, pollMs = 0, maxPolls = 1) { false }
            assertEquals(1, first.lastSeq)
            playlist += "#EXTINF:1,\ns2.ts\n#EXT-X-ENDLIST\n"
            // Resuming from lastSeq 1 skips s0 and s1 and appends only s2. ENDLIST ends the
            // recording, so ended is true.
            val r = HlsRecorder().record(url, out, append = true, startLastSeq = first.lastSeq, pollMs = 0) { false }
            assertTrue(r.ended)
            assertEquals(2, r.lastSeq)
            assertEquals("s0.tss1.tss2.ts", out.readText())
        } finally {
            srv.stop(0)
        }
    }

    /**
     * Renders a test pattern with a sine tone for sec seconds as H.264/AAC, and fails unless
     * ffmpeg exits with 0.
     */
    private fun ts(name: String, sec: Int) = File(tmp.root, name).also {
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15",
            "-f", "lavfi", "-i", "sine", "-t", "$sec", "-c:v", "libx264", "-c:a", "aac", it.path).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    @Test fun remuxManyJoinsTwoTsPartsIntoOneMp4() {
        val a = ts("m_IDN_001.ts", 2); val b = ts("m_IDN_002.ts", 3)
        val mp4 = FfmpegRemux.remuxMany(listOf(a, b), File(tmp.root, "gabung.mp4"))!!
        val sum = FfmpegRemux.durationMs(a) + FfmpegRemux.durationMs(b)
        // The mp4 must last as long as the two parts together, within 300 ms.
        assertEquals(sum.toDouble(), FfmpegRemux.durationMs(mp4).toDouble(), 300.0)
    }

    @Test fun partsThatCannotBeRemuxedAreReencodedOnTheMainLooper() {
        val parts = (1..2).map { i ->
            File(tmp.root, "m_IDN_00$i.ts").also {
                val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine", "-t", "2", "-c:a", "aac", it.path).inheritIO().start()
                assertEquals(0, p.waitFor())
            }
        }
        // audio only: no video stream to remux, so the parts are re-encoded, as from a recording thread
        val export = FutureTask { runBlocking { RecordingExporter(ApplicationProvider.getApplicationContext()).exportMerged(parts, "m", "IDN") } }
        Thread(export).start()
        // The export runs on its own thread while this thread keeps idling the main looper, so
        // work the re-encode puts on that looper can run.
        while (!export.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertNull(export.get()) // no codecs under Robolectric: the re-encode fails and reports it
        assertTrue(parts.all { it.exists() })
    }

    @Test fun sessionPartsKeepNumberOrderPastNine() {
        val store = RecordingStore(ApplicationProvider.getApplicationContext())
        val base = File(store.dir, "m_IDN_s1_20250101-120000.raw")
        // Parts 2 to 11 are written in random order. sessionFiles must return the base file first,
        // then part2 through part11 in number order, where plain name order would put part10
        // before part2.
        val parts = listOf(base) + (2..11).map { File(store.dir, "m_IDN_s1_20250101-120000_part$it.raw") }
        parts.shuffled().forEach { it.writeText("x") }
        assertEquals(parts, store.sessionFiles("m", "IDN", "s1", base))
    }

    @Test fun quotaWithoutAgeLimitKeepsOldRecordings() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Robolectric.buildContentProvider(MediaStoreStandin::class.java).create("media")
        repeat(2) { i ->
            ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "lama$i.mp4"); put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/elvetec")
                put(MediaStore.Video.Media.DATE_ADDED, 1_735_732_800L)
            })
        }
        // With 0 as the second argument nothing is removed and the result is 0 to 0L. With 30,
        // both inserted entries, which share a fixed DATE_ADDED, are removed.
        assertEquals(0 to 0L, GalleryStore(ctx).enforceQuota(0, 0))
        assertEquals(2, GalleryStore(ctx).enforceQuota(0, 30).first)
    }

    @Test fun exportMergedKeepsEveryPartWhenOneIsUnreadable() {
        assertTrue(FfmpegRemux.bisaUkurDurasi()) // the unreadable part is found by ffprobe
        val good = ts("m_IDN_001.ts", 2)
        // 8192 zero bytes are not readable media, so the export must return null and leave both
        // parts in place.
        val bad = File(tmp.root, "m_IDN_002.ts").apply { writeBytes(ByteArray(8192)) }
        val uri = runBlocking {
            RecordingExporter(ApplicationProvider.getApplicationContext()).exportMerged(listOf(good, bad), "m", "IDN")
        }
        assertNull(uri)
        assertTrue(good.exists() && bad.exists())
    }
}
