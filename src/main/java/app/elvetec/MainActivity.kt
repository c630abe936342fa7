package app.elvetec

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import app.elvetec.monitor.Notifier
import app.elvetec.net.UpdateWatch
import app.elvetec.ui.ElvetecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // siapkan channel + jadwalkan alarm cek update + cek-sekarang
        Notifier.ensureChannels(this)
        // The alarm covers later update checks; checkNow runs one on every launch, after the
        // notification channels exist.
        UpdateWatch.schedule(this)
        UpdateWatch.checkNow(this)
        if (savedInstanceState == null) bukaTab(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        bukaTab(intent)
    }

    // Notifikasi membawa openTab (3 Setelan, 2 Rekaman); shell membuka tab itu.
    private fun bukaTab(i: Intent?) {
        i?.getIntExtra("openTab", -1)?.takeIf { it >= 0 }?.let { openTab.value = it }
    }

    companion object {
        /** Tab yang diminta intent; GlassBackgroundContent membukanya lalu mengosongkannya. */
        val openTab = mutableStateOf<Int?>(null)
    }
}

/**
 * Tema utama + layar Rekam.
 */
@Composable
fun App() {
    // Wrapped in ElvetecTheme so the screen reads its theme values.
    ElvetecTheme {
        MainRecordScreen()
    }
}
