package app.elvetec.net

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Pekerja latar belakang untuk cek versi. Bila ada versi lebih baru dari yang
 * terpasang, notifikasi dikirim lewat [UpdateWatch]. Galat apa pun berujung retry.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = try {
        val info = UpdateChecker().check()
        val segar = UpdateWatch.newerThanInstalled(applicationContext, info)
        segar?.let { UpdateWatch.notifyOnce(applicationContext, it) }
        Result.success()
    } catch (t: Throwable) {
        Log.w("ElvetecUpdate", "cek update gagal: ${t.message}")
        Result.retry()
    }
}
