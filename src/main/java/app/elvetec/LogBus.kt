package app.elvetec

import android.content.Context

/** Keadaan UI untuk bagian di luar Compose: tab Live aktif dan konteks aplikasi. */
object LogBus {
    @Volatile var liveTab = false
        private set
    @Volatile var appContext: Context? = null
        private set

    fun setLiveTabActive(active: Boolean) { liveTab = active }

    fun attachContext(ctx: Context) { appContext = ctx.applicationContext }
}
