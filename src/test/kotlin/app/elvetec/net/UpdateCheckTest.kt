/*
 * Gives UpdateChecker a fake Http whose getText asserts it was asked for Endpoints.updateManifest
 * and returns a manifest with the given versionCode. UpdateWatch.newerThanInstalled must pass the
 * installed version plus one and return null for the installed version itself.
 */
package app.elvetec.net

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private fun manifest(code: Int) = object : Http() {
        override fun getText(url: String): String {
            assertEquals(Endpoints.updateManifest, url)
            return """{"versionCode":$code,"versionName":"$code.0","url":"https://localhost/update/app.apk"}"""
        }
    }

    @Test fun newerManifestIsOfferedAndSameVersionIsNot() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val installed = UpdateInstaller(ctx).versiSekarang()
        val newer = UpdateWatch.newerThanInstalled(ctx, UpdateChecker(manifest(installed + 1)).check())
        assertEquals(installed + 1, newer?.versionCode)
        assertNull(UpdateWatch.newerThanInstalled(ctx, UpdateChecker(manifest(installed)).check()))
    }
}
