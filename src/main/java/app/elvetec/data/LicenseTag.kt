package app.elvetec.data

/**
 * Penanda sesi yang terikat ke satu kunci + tier-nya. Bila kunci atau tier
 * berubah, penanda lama tidak cocok lagi.
 *
 * Objek murni JVM (tanpa Android).
 */
object LicenseTag {
    /** Penanda untuk kunci+tier saat ini. */
    fun of(key: String, tier: Tier): String = "$key|${tier.name}"

    /** Reset bila penanda sesi ada DAN berbeda dari kunci/tier saat ini.
     *  Penanda kosong → tidak direset. */
    fun shouldReset(oldTag: String, key: String, tier: Tier): Boolean =
        oldTag.isNotBlank() && oldTag != of(key, tier)
}
