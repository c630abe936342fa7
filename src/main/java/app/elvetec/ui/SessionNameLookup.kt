package app.elvetec.ui

import app.elvetec.net.TiktokApi

import kotlinx.coroutines.CoroutineScope

/** Memverifikasi sesi TikTok dari [header] lewat [TiktokApi]. */
internal class SessionNameLookup(private val header: String) {
    /**
     * Suspends until the check returns, then passes its text through unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): String? {
        return TiktokApi().verifikasiSesi(header)
    }
}
