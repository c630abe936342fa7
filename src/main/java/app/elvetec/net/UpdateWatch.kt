package app.elvetec.net

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import app.elvetec.monitor.Notifier

import java.util.concurrent.TimeUnit

/**
 * Penjadwal cek update (WorkManager) + pemicu sekali-jalan.
 * Notifikasi "update tersedia" cukup SEKALI per versi (melacak versi terakhir
 * yang dinotifikasi). Kegagalan WorkManager hanya dilog.
 */
object UpdateWatch {
    private const val PERIODIC_NAME = "elvetec-update-check"
    private const val PREF = "update"
    private const val KEY_NOTIFIED = "notified_name"
    private const val TAG = "ElvetecUpdate"

    /** Jadwalkan pemeriksaan berkala (tiap 6 jam, butuh jaringan). */
    fun schedule(ctx: Context) {
        runCatching {
            val req = PeriodicWorkRequest.Builder(
                UpdateWorker::class.java, 6, TimeUnit.HOURS,
            ).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            ).build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }.onFailure { Log.w(TAG, "gagal menjadwalkan cek update: ${it.message}") }
    }

    /** Picu cek sekali-jalan sekarang. */
    fun checkNow(ctx: Context) {
        runCatching {
            val req = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(ctx).enqueue(req)
        }.onFailure { Log.w(TAG, "gagal cek update: ${it.message}") }
    }

    /** Update bila kodenya lebih baru dari versi terpasang; selain itu null. */
    fun newerThanInstalled(ctx: Context, info: UpdateInfo?): UpdateInfo? {
        info ?: return null
        return if (info.versionCode > UpdateInstaller(ctx).versiSekarang()) info else null
    }

    /** Notifikasi sekali per versi. */
    fun notifyOnce(ctx: Context, info: UpdateInfo) {
        val prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val tanda = "${info.versionCode}|${info.versionName}"
        if (prefs.getString(KEY_NOTIFIED, null) == tanda) return
        Notifier.notifyUpdate(ctx, info.versionName.ifBlank { "baru" }, info.notes)
        prefs.edit().putString(KEY_NOTIFIED, tanda).apply()
    }
}
