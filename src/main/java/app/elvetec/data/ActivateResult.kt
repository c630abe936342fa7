package app.elvetec.data

// ===== hasil operasi lisensi =========================================
data class ActivateResult(
    val ok: Boolean,
    val tier: Tier?,
    val expiresAt: Long?,
    val mode: String,
)
