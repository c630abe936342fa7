/*
 * Renders LiveScreen under Robolectric with a fixed two-member roster, hands StandIn.start the
 * JSON each test expects to see, and checks the live rows, the record switch, opening and leaving
 * a room, stopping a running recording, and the empty state. The screen's callbacks write into
 * this class's fields, so the assertions read sel, room and settingsOpened instead of UI state.
 */
package app.elvetec.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import app.elvetec.StandIn
import app.elvetec.data.Member
import app.elvetec.data.Selection
import app.elvetec.data.Tier
import app.elvetec.record.RecordingRegistry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    @get:Rule val rule = createComposeRule()
    private val roster = listOf(Member("Ana", "", "", 0L, "ana", ""), Member("Eka", "", "eka48", 777L, "sr_eka48", ""))
    private var sel = Selection()
    /**
     * Snapshot state read inside setContent. When the open callback sets it, the screen recomposes
     * with that room and the player appears. The close callback sets it back to null.
     */
    private var room by mutableStateOf<String?>(null)
    private var settingsOpened = false

    // The shell's part: the selection and the open room live outside the screen.
    private fun show(state: String) {
        StandIn.start(state)
        rule.setContent {
            // Seeded from sel and updated together with it, so the screen gets its new selection
            // back while the test reads the same value from the field.
            var s by androidx.compose.runtime.remember { mutableStateOf(sel) }
            LiveScreen(roster, room, s, Tier.BASIC, { s = it; sel = it }, { room = it }, { room = null }, { settingsOpened = true })
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun liveRowsRecordSwitchAndOpenRoom() {
        show("""{"showroom":[{"key":"eka48","room_id":777,"name":"Eka","live":true}],"idn":[{"user":"ana","live":true,"title":"Main bareng"}]}""")
        waitFor("Eka")
        rule.onNodeWithText("IDN · Main bareng").assertExists()
        rule.onAllNodesWithText("tanpa lisensi").assertCountEquals(2)
        rule.onNodeWithText("Eka").performClick()
        rule.onNode(isToggleable()).performClick()
        // The key added is sr_eka48, Eka's fifth constructor argument, not the eka48 from the
        // JSON.
        assertEquals(setOf("sr_eka48"), sel.record)
        rule.onNodeWithText("Buka room").performClick()
        assertTrue(room!!, room!!.contains("/hls/sr/777/"))
        rule.onNodeWithText("Bagikan").assertExists() // PlayerScreen's action card
        rule.onAllNodes(hasClickAction())[1].performClick() // the player's back button
        assertEquals(null, room)
    }

    @Test fun runningRecordingStops() {
        // The registry is shared across tests, so the finally block stops ana and clears its stop
        // request whether or not the assertions pass.
        RecordingRegistry.start(RecordingRegistry.Active("ana", "Ana", "IDN", File("x.raw"), 0L))
        try {
            show("""{"idn":[{"user":"ana","live":true,"title":"Main"}]}""")
            waitFor("Sedang direkam")
            rule.onNodeWithText("Ana").performClick()
            rule.onNodeWithText("Hentikan rekaman").performClick()
            assertTrue("ana" in RecordingRegistry.forceStop.value)
        } finally { RecordingRegistry.stop("ana"); RecordingRegistry.clearStop("ana") }
    }

    @Test fun emptyListAndSettingsHint() {
        show("{}")
        waitFor("Belum ada member yang live")
        rule.onNodeWithText("Sesi TikTok belum diisi", substring = true).assertExists()
        rule.onNodeWithText("Monitor mati", substring = true).performClick()
        assertTrue(settingsOpened)
    }
}
