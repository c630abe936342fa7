/*
 * Runs LiveMonitorService end to end against the StandIn server. A live showroom room must produce
 * a notification and a raw recording in RecordingStore. Ending the room must export one mp4 to the
 * gallery and empty the working directory. A second test asks RecordGate why each selected member
 * would not be recorded: the BASIC quota, a schedule window that leaves out the current time, and
 * low free space. setUp gives each test an arm64 ABI, a MediaStoreStandin provider for the media
 * authority and 4000 MB of free space.
 */
package app.elvetec.monitor

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.elvetec.StandIn
import app.elvetec.data.AppSettings
import app.elvetec.data.RosterStore
import app.elvetec.data.Selection
import app.elvetec.data.SelectionStore
import app.elvetec.record.FfmpegRemux
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordGate
import app.elvetec.record.RecordingStore
import app.elvetec.standin.MediaStoreStandin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MonitorStandInTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The key is used as idn, its capitalised form as the name and SR_<key> as the showroom key.
     * SR_anin and 317727 match the room in the server state.
     */
    private fun member(k: String, room: Int) =
        """{"nama_panggilan":"${k.replaceFirstChar { it.uppercase() }}","media_showroom":"SR_$k","media_showroom_id":$room,"media_idn":"$k"}"""

    /** A licence state as the check stored it (the stand-in refuses every key; none is made here). */
    private fun licence(tier: String) = ctx.getSharedPreferences("license", 0).edit().putString("key", "STANDIN-STATE")
        .putString("onlineTier", tier).putLong("lastCheck", System.currentTimeMillis()).putBoolean("failed", false).commit()

    /**
     * registerStats counts blocks, so 256 blocks per MB relies on Robolectric's 4096-byte block
     * size. For example, 4000 MB is 1,024,000 blocks.
     */
    private fun freeMb(mb: Int) = ShadowStatFs.registerStats(ctx.getExternalFilesDir(null)!!, mb * 256, mb * 256, mb * 256)

    @Before fun setUp() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        Robolectric.buildContentProvider(MediaStoreStandin::class.java).create("media")
        freeMb(4000)
    }

    /**
     * Checks cond every 500 ms until it holds or sec seconds pass. Each round idles the main
     * looper, so work posted to it runs while the service's own threads keep going.
     */
    private fun waitFor(sec: Int, what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            licence("PRO") // the stored check stays fresh, so no refresh reaches the refusing server
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(500)
        }
    }

    @Test fun monitorNotifiesRecordsAndExportsWhenTheRoomEnds() {
        fun room(live: Boolean) = """{"showroom":[{"key":"SR_anin","room_id":317727,"name":"Anin","live":$live,"title":"Malam"}]}"""
        StandIn.start(room(true))
        RosterStore(ctx).save("""{"members":[${member("anin", 317727)}]}""")
        licence("PRO")
        SelectionStore(ctx).apply { save(Selection(record = setOf("anin"), notify = setOf("anin"))); pollSeconds = 2 }
        // the system's start command comes with the service's own first poll; one recording starts
        val svc = Robolectric.buildService(LiveMonitorService::class.java).create().startCommand(0, 1)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val dir = RecordingStore(ctx).dir
        try {
            waitFor(60, "live notification") { nm.allNotifications.any { it.extras.getString("android.title") == "Anin sedang live" } }
            // A raw file over 100,000 bytes shows segments are being written, not just an empty
            // file created.
            waitFor(60, "recording") { dir.listFiles()!!.any { it.extension == "raw" && it.length() > 100_000 } }
            // Marking the room not live is what makes the service end the session and export it.
            StandIn.state(room(false))
            waitFor(120, "export") { GalleryStore(ctx).list().isNotEmpty() }
        } finally {
            svc.destroy()
        }
        val rec = GalleryStore(ctx).list().single()
        assertTrue(rec.name.endsWith(".mp4"))
        val copy = java.io.File.createTempFile("galeri", ".mp4")
        ctx.contentResolver.openInputStream(rec.uri)!!.use { i -> copy.outputStream().use { i.copyTo(it) } }
        assertTrue(FfmpegRemux.durationMs(copy) >= 4000)
        // The export removes every working file from RecordingStore.dir.
        assertEquals(emptyList<String>(), dir.listFiles()!!.map { it.name })
        // Exactly one session-start log line shows that the repeated polls during the live period
        // opened only one recording.
        assertEquals(1, ShadowLog.getLogsForTag("ElvetecRec").count { it.msg.startsWith("mulai sesi rekam") })
    }

    @Test fun gateGivesScheduleQuotaAndSpaceReasons() {
        val keys = listOf("a1", "b2", "c3", "d4")
        RosterStore(ctx).save("""{"members":[${keys.mapIndexed { i, k -> member(k, i + 1) }.joinToString(",")}]}""")
        licence("BASIC")
        SelectionStore(ctx).save(Selection(record = keys.toSet()))
        // Minutes since midnight now. The schedule starts an hour later and ends two hours later,
        // wrapped with % 1440, so the current time always falls outside it.
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        AppSettings(ctx).apply { scheduleEnabled = true; scheduleStart = (now + 60) % 1440; scheduleEnd = (now + 120) % 1440 }
        val out = keys.map { RecordGate.reason(RecordGate.load(ctx), it) }
        // Four selected members under BASIC: one gets the 3-member quota reason and three get the
        // schedule reason, so the over-quota member is reported by quota and not by schedule.
        assertEquals(1, out.count { it == "kuota BASIC 3 akun" })
        assertEquals(3, out.count { it!!.startsWith("di luar jam rekam") })
        AppSettings(ctx).scheduleEnabled = false
        // With the schedule off and only 200 MB free, even the first effective member is refused
        // for storage.
        freeMb(200)
        val s = RecordGate.load(ctx)
        assertTrue(RecordGate.reason(s, s.effective.first())!!.startsWith("penyimpanan hampir penuh"))
    }
}
