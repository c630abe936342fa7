/*
 * Runs the subtitle path end to end. ModelDownloader fetches the model from the StandIn server, a
 * whisper CLI stub is placed in nativeLibraryDir, and SubtitleRunner.tick works through gallery
 * recordings held in MediaStoreStandin. One recording is a real six-second mp4; the other is newer
 * and unreadable. After two ticks the good one must have an .srt under subtitles with one [suara]
 * entry for each of its two bursts of sound.
 */
package app.elvetec.subtitle

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.elvetec.StandIn
import app.elvetec.data.AppSettings
import app.elvetec.standin.MediaStoreStandin
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SubtitleStandInTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun modelComesFromStandInAndRunnerWritesSrtForGalleryRecording() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        Robolectric.buildContentProvider(MediaStoreStandin::class.java).create("media")
        StandIn.start("{}")
        // The download is expected to return null, and modelAda must then report the model as
        // present.
        assertNull(runBlocking { ModelDownloader.unduh(ctx) {} })
        assertTrue(SubtitleEngine.modelAda(ctx))
        // whisper.cpp stand-in in the app's native library folder
        ctx.applicationInfo.nativeLibraryDir = tmp.root.path
        // The stub is copied as libwhispercli.so into nativeLibraryDir and made executable,
        // because the runner takes the binary from there.
        File("stubs/whisper/whispercli").copyTo(File(tmp.root, "libwhispercli.so")).setExecutable(true)
        // a gallery recording: 6 s with sound in 0-2 s and 4-6 s
        val mp4 = File(tmp.root, "rekaman.mp4")
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi",
            "-i", "sine", "-af", "volume='if(lt(mod(t,4),2),1,0)':eval=frame", "-t", "6", "-c:v", "libx264", "-c:a", "aac", mp4.path)
            .inheritIO().start()
        assertEquals(0, p.waitFor())
        val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "Anin_IDN.mp4"); put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/elvetec")
        })!!
        ctx.contentResolver.openOutputStream(uri)!!.use { o -> mp4.inputStream().use { it.copyTo(o) } }
        // a newer recording whose audio cannot be read does not hold the queue up
        val rusak = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, "Rusak_IDN.mp4"); put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/elvetec")
            // DATE_ADDED one minute after now makes this the newest gallery entry.
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + 60)
        })!!
        ctx.contentResolver.openOutputStream(rusak)!!.use { it.write(ByteArray(8192)) }
        AppSettings(ctx).subtitleOtomatis = true
        // Two ticks are run so that the unreadable, newer recording cannot keep the good one from
        // being processed.
        runBlocking { SubtitleRunner.tick(ctx); SubtitleRunner.tick(ctx) }
        val srt = File(ctx.getExternalFilesDir(null), "subtitles/Anin_IDN.srt").readText()
        assertEquals(2, Regex("\\[suara]").findAll(srt).count())
    }
}
