/*
 * Drives MainActivity under Robolectric through its Compose tree: switching tabs, going back, the
 * Admin tab granted by a stored licence tier, an operator message that stays dismissed, the
 * openTab extra at launch and on a new intent, and BootReceiver starting LiveMonitorService. Every
 * activity test starts through launch(), which first sets up the androidx.startup
 * InitializationProvider so startup initializers run before the activity, and stores the scenario
 * so close() can shut it down after each test. Licence and message state is written into the
 * "license" shared preferences before launch, so the activity finds it when it is created.
 */
package app.elvetec

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.elvetec.data.AppSettings
import app.elvetec.monitor.BootReceiver
import app.elvetec.monitor.LiveMonitorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The shell: MainActivity with its tabs, back, the operator message, openTab, and the boot receiver. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An empty rule, because ActivityScenario starts the activity; the rule is used only to find
     * and click nodes in the activity's Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "app.elvetec.androidx-startup")
        return ActivityScenario.launch<MainActivity>(intent).also { scenario = it }
    }
    @After fun close() { scenario?.close() }

    /**
     * Stores a licence as a finished online check: current time as lastCheck and failed false, so
     * the check counts as fresh. commit() writes synchronously, so the values are there before
     * launch() reads them.
     */
    private fun licence(tier: String) = ctx.getSharedPreferences("license", 0).edit().putString("key", "STANDIN-STATE")
        .putString("onlineTier", tier).putLong("lastCheck", System.currentTimeMillis()).putBoolean("failed", false).commit()

    /**
     * onLast picks the bottom tab when a screen header shows the same label, as Live does once its
     * screen is open.
     */
    private fun tab(label: String) = rule.onAllNodesWithText(label).onLast().performClick()
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    @Test fun tabsOpenScreensAndBackReturnsToAkun() {
        StandIn.start("{}")
        launch()
        shows(" direkam") // Akun's header
        listOf("Live", "Rekaman", "Setelan").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Admin").assertDoesNotExist()
        tab("Live"); rule.onAllNodesWithText("Live").assertCountEquals(2) // header + tab
        tab("Rekaman"); shows("belum digabung")
        tab("Setelan"); rule.onNodeWithText("Monitor mati").assertExists()
        // Back from a tab other than Akun returns to Akun instead of finishing the activity.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows(" direkam")
    }

    @Test fun adminGetsFifthTab() {
        licence("ADMIN")
        launch()
        tab("Admin"); shows("URL roster.json")
    }

    @Test fun operatorMessageStaysDismissed() {
        ctx.getSharedPreferences("license", 0).edit().putString("pendingMsg", """[{"id":"m1","text":"Halo dari operator","at":1}]""").commit()
        launch()
        shows("Halo dari operator")
        rule.onNodeWithText("Mengerti").performClick()
        rule.onNodeWithText("Halo dari operator").assertDoesNotExist()
        // recreate() builds a new activity instance, so the message staying hidden shows the
        // dismissal was stored, not only held by the old activity.
        scenario!!.recreate()
        rule.onNodeWithText("Halo dari operator").assertDoesNotExist()
    }

    @Test fun openTabIntentOpensThatTab() {
        launch(Intent(ctx, MainActivity::class.java).putExtra("openTab", 3))
        rule.onNodeWithText("Monitor mati").assertExists()
        // onNewIntent is protected, so reflection calls it the way the system would for an
        // activity that is already running.
        scenario!!.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, Intent().putExtra("openTab", 2))) }
        shows("belum digabung")
    }

    @Test fun bootReceiverStartsMonitorOnlyWhenEnabled() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(ctx, boot)
        // With bootAutoStart left unset, the boot broadcast starts no service.
        assertNull(shadowOf(ctx as android.app.Application).nextStartedService)
        AppSettings(ctx).bootAutoStart = true
        BootReceiver().onReceive(ctx, boot)
        assertEquals(LiveMonitorService::class.java.name, shadowOf(ctx as android.app.Application).nextStartedService.component!!.className)
    }
}
