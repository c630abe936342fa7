package app.elvetec

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the app's start under Robolectric. Starts the stand-in server (state from
 * -Dstandin.state=FILE, else a demo where two bundled members are live), launches MainActivity, opens
 * the tab named by -Dtab (Akun, Live, Rekaman, Setelan, Admin; default Akun), prints the texts on
 * screen and writes target/screens/<tab>.png.  mvn test -Dtest=AppStartRun -Dtab=Live
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStartRun {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIn.start(System.getProperty("standin.state")?.takeIf { it.isNotBlank() }?.let { File(it).readText() }
            ?: """{"showroom":[{"key":"contoh_a","room_id":100001,"name":"Contoh A","live":true,"title":"Demo"}],
                   "idn":[{"user":"contoh_c","live":true,"title":"Demo IDN"}]}""")
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "app.elvetec.androidx-startup")
        val tab = System.getProperty("tab")?.takeIf { it.isNotBlank() } ?: "Akun"
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            if (tab != "Akun") rule.onAllNodesWithText(tab).onLast().performClick()
            // Lets the screen's first fetches (live list, gallery) land.
            repeat(20) { Thread.sleep(250); rule.waitForIdle() }
            println("== $tab: texts on screen ==")
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val out = File("target/screens/$tab.png").absoluteFile.also { it.parentFile.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $out")
            }
        }
    }
}
