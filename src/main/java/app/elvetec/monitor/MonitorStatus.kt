package app.elvetec.monitor

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import app.elvetec.data.AppSettings

/**
 * Status monitor untuk UI.
 *  - running: LiveMonitorService hidup (getRunningServices deprecated tapi masih
 *    berlaku untuk service sendiri — cukup untuk indikator, bukan untuk logic)
 *  - wanted: user MAU monitor jalan (toggle).
 *  - batteryFree: dikecualikan optimasi baterai?
 */
object MonitorStatus {
    @Suppress("DEPRECATION")
    fun running(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Compares class names, so only this app's LiveMonitorService counts. Int.MAX_VALUE asks
        // for every entry.
        return am.getRunningServices(Int.MAX_VALUE).any { it.service.className == LiveMonitorService::class.java.name }
    }

    fun batteryFree(ctx: Context): Boolean {
        // A missing PowerManager is treated as not exempt.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Reads the stored toggle, not whether the service is alive.
     */
    fun wanted(ctx: Context): Boolean = AppSettings(ctx).monitorWanted
}
