package app.elvetec.data

// Status lisensi; expiresAt null = berlaku permanen.
data class LicenseInfo(
    val tier: Tier,
    val expiresAt: Long?,
) {
    /**
     * With no expiry time the licence never runs out.
     */
    val permanent: Boolean get() = expiresAt == null
}
