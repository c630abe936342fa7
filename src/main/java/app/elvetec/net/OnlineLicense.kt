package app.elvetec.net

import app.elvetec.data.Tier

/** Hasil cek online. */
data class OnlineLicense(
    val tier: Tier,
    val expiresAt: Long?,
    val token: String,
    val tokenExp: Long,
    val messages: List<LicenseMessage> = emptyList(),
)
