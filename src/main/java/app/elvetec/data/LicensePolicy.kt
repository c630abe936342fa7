package app.elvetec.data

// Batas fitur per level lisensi.
object LicensePolicy {
    const val BASIC_RECORD_LIMIT = 3

    // NONE tidak boleh merekam sama sekali
    fun recordLimit(tier: Tier): Int = when (tier) {
        Tier.NONE -> 0
        Tier.BASIC -> BASIC_RECORD_LIMIT
        Tier.PRO, Tier.ADMIN -> Int.MAX_VALUE
    }

    fun canRecord(tier: Tier): Boolean = recordLimit(tier) > 0

    fun canAccessAdmin(tier: Tier): Boolean = tier == Tier.ADMIN

    /**
     * True only for PRO and ADMIN, whose limit is Int.MAX_VALUE.
     */
    fun canRecordAll(tier: Tier): Boolean = recordLimit(tier) == Int.MAX_VALUE

    fun canNotifyAll(tier: Tier): Boolean = tier != Tier.NONE

    // key sudah dipilih, atau jumlah pilihan masih di bawah batas level ini?
    fun canAddRecord(tier: Tier, selected: Set<String>, key: String): Boolean =
        key in selected || selected.size < recordLimit(tier)
}
