package app.elvetec.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.elvetec.monitor.MonitorStatus
import kotlinx.coroutines.delay

// Refreshes the monitor status every two seconds for as long as the caller's scope lives.
suspend fun monitorStatusLoop(
    ctx: Context,
    running: MutableState<Boolean>,
    batteryFree: MutableState<Boolean>
) {
    // Never returns by itself. Cancelling the caller's scope ends it at delay.
    while (true) {
        running.value = MonitorStatus.running(ctx)
        batteryFree.value = MonitorStatus.batteryFree(ctx)
        delay(2000)
    }
}
