/*
 * Drives RecordingsScreen and PlayerScreen over gallery videos inserted through MediaStoreStandin
 * and raw files written into RecordingStore's directory, with DocumentsStandin serving the folder
 * picker. tampil() wraps the context so startActivity records the intent in dimulai instead of
 * launching. It also provides pemilih as the activity-result registry, so a folder pick answers at
 * once. The screen's callbacks store the opened uri in dibuka and the full-screen flag in
 * layarPenuh. Tests cover listing and grouping, sharing, merging parts into an MP4, deleting
 * selected or all, copying or moving to the folder, swapping a player's url, and timed subtitles.
 */
package app.elvetec.ui

import android.app.Application
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import app.elvetec.data.AppSettings
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingRegistry
import app.elvetec.record.RecordingStore
import app.elvetec.standin.DocumentsStandin
import app.elvetec.standin.MediaStoreStandin
import app.elvetec.subtitle.SubtitleRunner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a new RecordingStore. Files written here are what the screen
     * lists as raw recordings.
     */
    private val raw get() = RecordingStore(ctx).dir
    /**
     * The same folder DocumentsStandin serves, so files copied through the provider can be read
     * back directly.
     */
    private val docs get() = File(ctx.filesDir, "standin-docs")
    private var dibuka: Uri? = null
    private var layarPenuh = false
    private var dimulai: Intent? = null

    @Before fun setUp() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Registers MediaStoreStandin under MediaStore's authority, so MediaStore uri calls from
        // both test and screen reach it.
        Robolectric.buildContentProvider(MediaStoreStandin::class.java).create("media")
        Robolectric.buildContentProvider(DocumentsStandin::class.java).create(DocumentsStandin.AUTHORITY)
    }

    /**
     * Adds a video row and writes isi as its content. The byte count sets the shown size, so 2 *
     * 1048576 bytes gives 2.0 MB.
     */
    private fun galeri(nama: String, isi: ByteArray): Uri {
        val v = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, nama)
            put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/elvetec")
            put(MediaStore.Video.Media.DATE_ADDED, 1_735_732_800L) // 1 Jan 2025 12:00 UTC
        }
        val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(isi) }
        return uri
    }

    private fun ts(nama: String, detik: Int = 2): File = File(raw, nama).also {
        // Needs an ffmpeg binary on the host PATH. It encodes a detik-second, 160x120, 10 fps test
        // pattern with a sine tone as H.264 and AAC in MPEG-TS, and the test fails unless ffmpeg
        // exits with 0.
        val p = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=$detik:size=160x120:rate=10",
            "-f", "lavfi", "-i", "sine=duration=$detik", "-c:v", "libx264", "-c:a", "aac", "-f", "mpegts", it.path).inheritIO().start()
        assertEquals(0, p.waitFor())
    }

    /** Pemilih folder: langsung menjawab dengan folder stand-in. */
    private val pemilih = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Whatever contract is launched, the result is the tree uri, delivered at once under
            // the same request code.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, DocumentsStandin.treeUri())
            }
        }
    }

    private fun tampil() = rule.setContent {
        val asli = LocalContext.current
        // Only code that reads LocalContext sees this wrapper. Its startActivity records the
        // intent in dimulai instead of launching it.
        val c = object : ContextWrapper(asli) { override fun startActivity(i: Intent) { dimulai = i } }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides pemilih, LocalContext provides c) {
            RecordingsScreen({ dibuka = it }, { layarPenuh = it }, emptyList())
        }
    }

    /**
     * Waits up to 60 seconds for result messages such as a finished merge, delete or copy.
     */
    private fun tunggu(teks: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test fun daftarGaleriDanGrupMentahTanpaYangMasihLive() {
        galeri("a.mp4", ByteArray(2 * 1048576)); galeri("b.mp4", ByteArray(10))
        // The two Alice files share a base name, the second with _part2, and the test expects them
        // shown as one group of 2 parts.
        File(raw, "Alice_IDN_s1_20250101-120000.raw").writeBytes(ByteArray(1000))
        File(raw, "Alice_IDN_s1_20250101-120000_part2.raw").writeBytes(ByteArray(1000))
        val live = File(raw, "Bob_TIKTOK_s2_20250101-120000.raw").apply { writeBytes(ByteArray(10)) }
        // Bob's file is registered as an active recording, so its group is expected to stay
        // hidden. The finally block stops bob for later tests.
        RecordingRegistry.start(RecordingRegistry.Active("bob", "Bob", "TIKTOK", live, 0L))
        try {
            tampil()
            rule.onNodeWithText("a.mp4").assertExists()
            rule.onNodeWithText("2.0 MB · 1 Jan 2025", substring = true).assertExists()
            rule.onNodeWithText("Alice · IDN").assertExists()
            rule.onNodeWithText("2 bagian · ", substring = true).assertExists()
            rule.onNodeWithText("Bob · TIKTOK").assertDoesNotExist()
            // Bagikan: chooser berisi ACTION_SEND dengan rekaman.
            rule.onNodeWithContentDescription("Aksi a.mp4").performClick()
            rule.onNodeWithText("Bagikan").performScrollTo().performClick()
            val chooser = dimulai!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val kirim = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, kirim.action)
        } finally { RecordingRegistry.stop("bob") }
    }

    @Test fun gabungGrupJadiSatuMp4DiGaleri() {
        // Unlike the listing test, these parts are real MPEG-TS clips made by ts().
        val a = ts("Alice_IDN_s1_20250101-120000.raw"); val b = ts("Alice_IDN_s1_20250101-120000_part2.raw")
        tampil()
        rule.onNodeWithText("Alice · IDN").performClick()
        rule.onNodeWithText("Gabung jadi MP4").performClick()
        tunggu("Selesai — masuk Galeri")
        assertEquals(1, GalleryStore(ctx).list().size)
        // After the merge, both raw parts are expected gone and one gallery entry named from the
        // group, starting with Alice_IDN_.
        assertTrue(!a.exists() && !b.exists())
        rule.onNodeWithText("Alice_IDN_", substring = true).assertExists()
    }

    @Test fun hapusYangDipilihSaja() {
        galeri("a.mp4", ByteArray(10)); galeri("b.mp4", ByteArray(10)); galeri("c.mp4", ByteArray(10))
        tampil()
        menu("Pilih rekaman")
        // After Pilih rekaman, the taps mark a.mp4 and c.mp4. b.mp4 is left unmarked and must be
        // the only video left.
        rule.onNodeWithText("a.mp4").performClick(); rule.onNodeWithText("c.mp4").performClick()
        rule.onNodeWithText("Hapus").performClick()
        tunggu("Dihapus: 2 rekaman")
        assertEquals(listOf("b.mp4"), GalleryStore(ctx).list().map { it.name })
    }

    @Test fun hapusSemuaSetelahKonfirmasi() {
        galeri("a.mp4", ByteArray(10)); galeri("b.mp4", ByteArray(10))
        File(raw, "Alice_IDN_s1_20250101-120000.raw").writeBytes(ByteArray(10))
        tampil()
        menu("Hapus semua")
        // The confirmation names both counts: the one raw file and the two gallery videos.
        rule.onNodeWithText("1 file mentah dan 2 rekaman di Galeri", substring = true).assertExists()
        rule.onNodeWithText("Hapus semua").performClick()
        tunggu("Dihapus: 1 file mentah, 2 rekaman Galeri")
        assertTrue(GalleryStore(ctx).list().isEmpty() && raw.listFiles()!!.isEmpty())
    }

    private fun salinDua(hapusAsli: Boolean) {
        // hapusSetelahPindah decides between copy and move. With false both gallery videos stay;
        // with true none do.
        AppSettings(ctx).hapusSetelahPindah = hapusAsli
        galeri("a.mp4", "isi-a".toByteArray()); galeri("b.mp4", "isi-b".toByteArray())
        // The folder already holds an a.mp4 containing lama, and the test expects it replaced by
        // the copied bytes.
        docs.mkdirs(); File(docs, "a.mp4").writeText("lama")
        tampil()
        menu("Pilih rekaman")
        rule.onNodeWithText("a.mp4").performClick(); rule.onNodeWithText("b.mp4").performClick()
        rule.onNodeWithText("Salin").performClick()
        tunggu("2 rekaman tersalin")
        assertEquals("isi-a", File(docs, "a.mp4").readText())
        assertEquals("isi-b", File(docs, "b.mp4").readText())
        assertEquals(if (hapusAsli) 0 else 2, GalleryStore(ctx).list().size)
        rule.onNodeWithText("Tutup").performClick()
        rule.onNodeWithText("2 rekaman tersalin", substring = true).assertDoesNotExist()
    }

    @Test fun salinDuaKeFolder() = salinDua(false)

    @Test fun pindahDuaKeFolderHapusAsli() = salinDua(true)

    @Test fun pemutarTetapHidupSaatUrlBerganti() {
        var akar: View? = null
        // a.ts and b.ts are never written, so the test checks only the player's current item, not
        // playback.
        val url = mutableStateOf(Uri.fromFile(File(raw, "a.ts")).toString())
        rule.setContent { akar = LocalView.current.rootView; PlayerScreen(url.value, "a.ts", "", {}, {}) }
        rule.waitForIdle()
        // a new url goes to the same player, which stays usable
        url.value = Uri.fromFile(File(raw, "b.ts")).toString()
        rule.waitForIdle()
        // Depth-first search from the root view, returning the first PlayerView found.
        fun cari(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { cari(it) }
        val player = cari(akar!!)!!.player as ExoPlayer
        assertFalse(player.isReleased)
        // The same ExoPlayer must be unreleased and must now hold the new url as its current media
        // item.
        assertEquals(url.value, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test fun subtitleTampilPadaWaktunya() {
        val uri = galeri("c.mp4", ByteArray(10))
        // The subtitle file is named after the video with .srt and has cues at 0–4 s and 10–14 s.
        // The first cue shows at the start, and choosing the second should replace it.
        File(SubtitleRunner.folderSubtitle(ctx), "c.srt").writeText(
            "1\n00:00:00,000 --> 00:00:04,000\nHalo semua\n\n2\n00:00:10,000 --> 00:00:14,000\nSampai jumpa\n")
        tampil()
        rule.onNodeWithText("c.mp4").performClick()
        // Clicking the video passes its gallery uri to the open callback.
        assertEquals(uri, dibuka)
        tunggu("Halo semua")
        // Two nodes read CC, and the first is clicked. The text field that follows is searched for
        // jumpa.
        rule.onAllNodesWithText("CC")[0].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("jumpa")
        rule.onNodeWithText("Sampai jumpa").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Halo semua").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Sampai jumpa").assertExists()
        rule.onNodeWithContentDescription("Layar penuh").performClick()
        rule.waitUntil(5_000) { layarPenuh }
    }
}
