package app.elvetec

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.elvetec.monitor.Notifier
import app.elvetec.net.UpdateWatch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // siapkan channel + jadwalkan alarm cek update + cek-sekarang
        Notifier.ensureChannels(this)
        // The alarm covers later update checks; checkNow runs one on every launch, after the
        // notification channels exist.
        UpdateWatch.schedule(this)
        UpdateWatch.checkNow(this)
        setContent { App() }
    }
}
