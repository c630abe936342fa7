/*
 * Exercises MembersScreen and RosterTransferDialog against a four-member roster saved through
 * RosterStore before each test. The tests cover search and filter chips, per-tier limits on record
 * switches, notify switches in the member dialog and header menu, adding a custom member,
 * deleting, and JSON export and import. show() stands in for the shell: it keys the loaded roster
 * on a counter that onDone bumps, and copies every selection change into both remembered state and
 * the field sel that assertions read. Fresh MemberStore and RosterStore instances on the
 * application context read back what the screen saved.
 */
package app.elvetec.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import app.elvetec.StandIn
import app.elvetec.data.Member
import app.elvetec.data.MemberStore
import app.elvetec.data.RosterStore
import app.elvetec.data.Selection
import app.elvetec.data.Tier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembersScreenTest {
    @get:Rule val rule = createComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private var sel = Selection()

    @Before fun roster() {
        // Saved before each test so MembersScreen starts from four members. Their media_idn values
        // are the keys later found in sel.record, sel.notify and MemberStore.hidden().
        RosterStore(ctx).save("""{"members":[{"nama_panggilan":"Ana","media_idn":"ana"},{"nama_panggilan":"Budi","media_idn":"budi"},
            {"nama_panggilan":"Citra","media_idn":"citra"},{"nama_panggilan":"Dewi","media_idn":"dewi"}]}""")
    }

    // The shell's part: roster reloads on onDone, selection follows onChange.
    private fun show(tier: Tier) = rule.setContent {
        val c = LocalContext.current
        var v by remember { mutableIntStateOf(0) }
        var s by remember { mutableStateOf(sel) }
        // remember(v) reloads RosterStore only when the onDone callback bumps v, which is how a
        // saved or deleted member reaches the list.
        MembersScreen(remember(v) { RosterStore(c).load() }, s, tier, { s = it; sel = it }, { v++ })
    }

    private fun switches() = rule.onAllNodes(isToggleable())

    @Test fun searchAndChipsFilter() {
        // sel is set before show, so the remembered selection starts with citra recorded, which is
        // the 1 in the chip label.
        sel = Selection(record = setOf("citra")); show(Tier.PRO)
        rule.onNode(hasSetTextAction()).performTextInput("bu")
        rule.onNodeWithText("Budi").assertExists(); rule.onNodeWithText("Ana").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Direkam 1").performClick()
        rule.onNodeWithText("Citra").assertExists(); rule.onNodeWithText("Dewi").assertDoesNotExist()
    }

    @Test fun basicRecordsThreeNotFour() {
        show(Tier.BASIC)
        // Switches follow roster order, so indices 0 to 3 are Ana, Budi, Citra and Dewi. Under
        // Tier.BASIC the fourth click is expected to leave Dewi off and the set at three.
        repeat(4) { switches()[it].performClick() }
        assertEquals(setOf("ana", "budi", "citra"), sel.record)
        switches()[3].assertIsOff()
    }

    @Test fun noneRecordsNobody() {
        show(Tier.NONE)
        switches().assertAll(isNotEnabled())
    }

    @Test fun notifyOneThenAll() {
        show(Tier.BASIC)
        rule.onNodeWithText("Budi").performClick()
        // Only switches inside the member dialog are counted. Index 1 is the one expected to put
        // budi in the notify set.
        switches().filter(hasAnyAncestor(isDialog()))[1].performClick()
        assertEquals(setOf("budi"), sel.notify)
        rule.onNodeWithText("Tutup").performClick()
        rule.onAllNodes(hasClickAction()).onFirst().performClick() // header menu
        // Index 1 among the popup's switches is expected to set notifyAll.
        switches().filter(hasAnyAncestor(isPopup()))[1].performClick()
        assertTrue(sel.notifyAll)
    }

    @Test fun addMemberFromShowroom() {
        StandIn.start("""{"showroom":[{"key":"eka48","room_id":777,"name":"Eka"}]}""")
        show(Tier.PRO)
        rule.onAllNodes(hasClickAction()).onFirst().performClick()
        rule.onNodeWithText("Tambah akun").performClick()
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("SHOWROOM").performClick()
        // Only the key and the name are typed. Room id 777 is expected to come from the showroom
        // data given to StandIn.start.
        rule.onNode(hasSetTextAction() and hasText("SHOWROOM")).performTextInput("eka48")
        rule.onNodeWithText("Simpan").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("Nama")).performTextInput("Eka")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        // The count reads 5 once the custom member joins the four roster members.
        rule.onNodeWithText("5 akun", substring = true).assertExists()
        val m = MemberStore(ctx).custom().single()
        assertEquals(listOf("eka48", "777"), listOf(m.showroomKey, m.showroomId.toString()))
    }

    @Test fun deleteHidesAndReloads() {
        show(Tier.PRO)
        rule.onNodeWithText("Ana").performClick()
        rule.onNodeWithText("Hapus").performClick()
        // The same text is clicked twice, and each lookup must match exactly one node.
        rule.onNodeWithText("Hapus").performClick()
        rule.onNodeWithText("Ana").assertDoesNotExist()
        // Deleting a roster member is expected to record ana as hidden rather than change the
        // saved roster.
        assertEquals(setOf("ana"), MemberStore(ctx).hidden())
    }

    @Test fun exportImportRoundTrip() {
        val out = listOf(Member("Fani", "", "fani48", 5L, "fani", ""), Member("Gita", "", "", 0L, "gita", ""))
        rule.setContent { RosterTransferDialog(out, {}, {}) }
        rule.onNodeWithText("Salin JSON").performClick()
        val cm = ctx.getSystemService(android.content.ClipboardManager::class.java)!!
        // Pastes exactly what Salin JSON put on the clipboard, so the import reads the export's
        // own format.
        rule.onNode(hasSetTextAction()).performTextInput(cm.primaryClip!!.getItemAt(0).text.toString())
        rule.onNodeWithText("Impor").performClick()
        rule.onNodeWithText("2 akun ditambahkan").assertExists()
        assertEquals(out.map { it.idnUser }.toSet(), MemberStore(ctx).custom().map { it.idnUser }.toSet())
        // Replacing the text with malformed JSON must be refused with a message.
        rule.onNode(hasSetTextAction()).performTextReplacement("{rusak")
        rule.onNodeWithText("Impor").performClick()
        rule.onNodeWithText("JSON ditolak", substring = true).assertExists()
    }
}
