/*
 * Tests two network jobs against the StandIn server: LicenseStore.activate with a key the server
 * refuses, and UpdateWorker reading an update entry one versionCode above the installed app. The
 * worker is built by hand from WorkerParameters with a single-thread executor and Dispatchers.IO,
 * and doWork runs inside runBlocking, so no WorkManager instance is needed.
 */
package app.elvetec.net

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.elvetec.StandIn
import app.elvetec.data.LicenseStore
import app.elvetec.data.Tier
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandInJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun activatingAKeyAgainstTheRefusingServerLeavesNone() {
        StandIn.start("{}")
        val r = LicenseStore(ctx).activate("abcd-1234")
        assertFalse(r.ok)
        assertEquals("kode tidak dikenal", r.mode)
        // A refused activation stores no tier, so a forced refresh still gives NONE.
        assertEquals(Tier.NONE, LicenseStore(ctx).refresh(force = true))
    }

    @Test fun updateWorkerNotifiesOncePerVersion() {
        // One above the installed versionCode, so the entry counts as newer.
        val next = UpdateInstaller(ctx).versiSekarang() + 1
        StandIn.start("""{"update":{"versionCode":$next,"versionName":"9.9","notes":"Perbaikan"}}""")
        val ex = Executors.newSingleThreadExecutor()
        fun run() = runBlocking {
            UpdateWorker(ctx, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(),
                0, 0, ex, Dispatchers.IO, WorkManagerTaskExecutor(ex), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
                ProgressUpdater { _, _, _ -> SettableFuture.create<Void>() }, ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>() },
            )).doWork()
        }
        val manager = ctx.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(listOf("Versi 9.9 tersedia"), nm.allNotifications.map { it.extras.getString("android.title") })
        // Notifications are cleared before the second run, so an empty list proves that run posted
        // nothing for the version already announced.
        manager.cancelAll()
        run()
        assertEquals(0, nm.allNotifications.size)
    }
}
