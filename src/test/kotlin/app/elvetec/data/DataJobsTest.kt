/*
 * Tests the data layer through the app's real stores under Robolectric: RosterStore reading the
 * bundled asset, a saved file and a broken file; MemberStore edits; the record quota per Tier and
 * SelectionStore pruning; ScheduleWindow; and LicenseStore with an offline server and a refusing
 * server. Member edits are checked through RosterStore(ctx).load(), the same roster the rest of
 * the app reads.
 */
package app.elvetec.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import app.elvetec.net.Endpoints
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The empty idn passed for Kosong is the case that addAll leaves out.
     */
    private fun m(n: String, idn: String) = Member(n, n, "", 0, idn, "")
    private fun names() = RosterStore(ctx).load().map { it.name }

    @Test fun rosterFromAssetThenSavedFileAndInvalidFileFallsBack() {
        assertEquals(listOf("Contoh A", "Contoh B", "Contoh C", "Contoh D"), names())
        RosterStore(ctx).save("""{"members":[{"nama_panggilan":"Satu","media_idn":"satu"}]}""")
        assertEquals(listOf("Satu"), names())
        // Invalid JSON in the saved file members_remote.json makes load() fall back to the four
        // asset members.
        File(ctx.filesDir, "members_remote.json").writeText("{rusak")
        assertEquals(4, names().size)
    }

    @Test fun memberStoreAddHideRestoreAddAll() {
        val ms = MemberStore(ctx)
        ms.add(m("Baru", "baru"))
        assertTrue("Baru" in names())
        ms.hide(RosterStore(ctx).load().first { it.name == "Contoh A" })
        assertFalse("Contoh A" in names())
        ms.restoreAll()
        assertTrue("Contoh A" in names())
        // Kosong, with its empty idn, is neither counted nor added, so the result is 2 of 3. The
        // roster grows from 5 names (4 asset members plus Baru) to 7.
        assertEquals(2, ms.addAll(listOf(m("X", "x"), m("Y", "y"), m("Kosong", ""))))
        assertEquals(7, names().size)
        // A renamed copy of Contoh B replaces the original instead of being added beside it, so
        // entries are not matched by name.
        ms.add(RosterStore(ctx).load().first { it.name == "Contoh B" }.copy(name = "Contoh B2"))
        assertTrue("Contoh B2" in names() && "Contoh B" !in names())
    }

    @Test fun selectionQuotaByTierAndPruning() {
        val keys = listOf("a", "b", "c", "d")
        // Toggles the four keys in turn. The final record size is the tier's cap: 3 for BASIC, 0
        // for NONE, all 4 for PRO.
        fun pickAll(t: Tier) = keys.fold(Selection()) { s, k -> s.toggleRecord(k, t) }.record.size
        assertEquals(3, pickAll(Tier.BASIC))
        assertEquals(0, pickAll(Tier.NONE))
        assertEquals(4, pickAll(Tier.PRO))
        val store = SelectionStore(ctx)
        store.save(Selection(record = setOf("contoh_a", "hilang"), notify = setOf("hilang")))
        val roster = RosterStore(ctx).load()
        // refreshSnapshot removes "hilang", which is absent from the roster, from both record and
        // notify, and returns true. A second call finds nothing to remove and returns false.
        assertTrue(store.refreshSnapshot(roster))
        assertEquals(Selection(record = setOf("contoh_a")), store.load())
        assertFalse(store.refreshSnapshot(roster))
    }

    @Test fun scheduleWindowAcrossMidnight() {
        // Times are minutes since midnight. A 22:00–06:00 window contains 23:20 and 05:00 but not
        // 12:00, so a start later than the end wraps past midnight.
        assertTrue(ScheduleWindow.contains(22 * 60, 6 * 60, 23 * 60 + 20))
        assertTrue(ScheduleWindow.contains(22 * 60, 6 * 60, 5 * 60))
        assertFalse(ScheduleWindow.contains(22 * 60, 6 * 60, 12 * 60))
    }

    @Test fun refusedKeyLocksAndOfflineKeepsTierUntilStale() {
        val p = ctx.getSharedPreferences("license", Context.MODE_PRIVATE)
        fun pro(at: Long) = p.edit().putString("key", "K").putString("onlineTier", "PRO")
            .putLong("lastCheck", at).putBoolean("failed", false).commit()
        // Endpoints.base is global, so finally restores it for later tests.
        val old = Endpoints.base
        try {
            Endpoints.base = "http://127.0.0.1:9" // nothing listens: offline
            pro(System.currentTimeMillis())
            assertEquals(Tier.PRO, LicenseStore(ctx).refresh(force = true))
            // With the server unreachable, a stored check just past MAX_STALE_MS drops the tier to
            // NONE.
            pro(System.currentTimeMillis() - LicenseStore.MAX_STALE_MS - 1)
            assertEquals(Tier.NONE, LicenseStore(ctx).refresh(force = true))
            val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            srv.createContext("/") { ex ->
                val b = """{"ok":false,"error":"revoked"}""".toByteArray()
                ex.sendResponseHeaders(403, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            srv.start()
            Endpoints.base = "http://127.0.0.1:${srv.address.port}"
            pro(System.currentTimeMillis())
            val store = LicenseStore(ctx)
            // A 403 answer with ok false locks the key: both refresh and tierNow give NONE, and
            // lastError holds the server's error text.
            assertEquals(Tier.NONE, store.refresh(force = true))
            assertEquals(Tier.NONE, store.tierNow())
            assertEquals("revoked", store.lastError)
            srv.stop(0)
        } finally {
            Endpoints.base = old
        }
    }
}
