package app.elvetec.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.elvetec.data.AppSettings

/** Setelah HP restart: nyalakan monitor bila "Nyalakan setelah HP restart" aktif. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && AppSettings(context).bootAutoStart) LiveMonitorService.start(context)
    }
}
