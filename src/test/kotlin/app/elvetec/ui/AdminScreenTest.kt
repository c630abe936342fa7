/*
 * Drives AdminScreen alone while the StandIn server serves a two-member /roster.json. Entering a
 * URL and pressing Update roster must install Hana and Intan into RosterStore. Reset roster must
 * go back to the bundled list and mark the roster as not remote.
 */
package app.elvetec.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import app.elvetec.StandIn
import app.elvetec.data.RosterStore
import app.elvetec.data.Selection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun rosterFromUrlThenReset() {
        StandIn.start("""{"files":{"/roster.json":{"members":[{"nama_panggilan":"Hana","media_idn":"hana"},
            {"nama_panggilan":"Intan","media_showroom":"intan48"}]}}}""")
        var changed = 0
        // The third callback counts roster changes.
        rule.setContent { AdminScreen(Selection(), {}, { changed++ }, {}) }
        rule.onNode(hasSetTextAction()).performTextInput("https://www.idn.app/roster.json")
        rule.onNodeWithText("Update roster").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Berhasil: 2 akun terpasang").fetchSemanticsNodes().isNotEmpty() }
        val store = RosterStore(ApplicationProvider.getApplicationContext())
        assertEquals(listOf("Hana", "Intan"), store.load().map { it.name })
        rule.onNodeWithText("Reset roster").performClick()
        rule.onNodeWithText("Kembali ke daftar bawaan", substring = true).assertExists()
        // changed is 2: one call for the update and one for the reset.
        assertEquals(false to 2, store.info().remote to changed)
    }
}
