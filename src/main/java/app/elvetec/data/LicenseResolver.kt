package app.elvetec.data

// Keputusan murni atas status online terakhir + batas waktu offline.
object LicenseResolver {
    fun resolve(
        now: Long,
        lastCheckAt: Long,
        onlineTier: String?,
        onlineExpiresAt: Long?,
        failed: Boolean,
        maxStaleMs: Long,
    ): Tier {
        // Pemeriksaan terakhir gagal = tanpa lisensi
        if (failed) return Tier.NONE
        // Belum pernah cek sama sekali
        if (lastCheckAt <= 0) return Tier.NONE
        // Terlalu lama tanpa pemeriksaan online = tanpa lisensi
        val stale = now - lastCheckAt > maxStaleMs
        if (stale) return Tier.NONE
        // Lisensi sudah lewat tanggal berakhir
        if (onlineExpiresAt != null && onlineExpiresAt > 0 && onlineExpiresAt <= now) {
            return Tier.NONE
        }
        // Pakai level yang tersimpan; nilai tak dikenal = NONE
        val tier = onlineTier?.let { runCatching { Tier.valueOf(it) }.getOrNull() }
        return tier ?: Tier.NONE
    }
}
