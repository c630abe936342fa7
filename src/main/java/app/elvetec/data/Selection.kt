package app.elvetec.data

/** Pilihan user, disimpan sebagai SET KUNCI member. */
data class Selection(
    val record: Set<String> = emptySet(),
    val notify: Set<String> = emptySet(),
    val notifyAll: Boolean = false,
    val autoRecordEnabled: Boolean = true,
) {
    /**
     * A disabled autoRecordEnabled blocks recording even for keys in record. notifyAll overrides
     * the notify set.
     */
    fun shouldRecord(key: String) = autoRecordEnabled && key in record
    fun shouldNotify(key: String) = notifyAll || key in notify

    fun toggleRecord(key: String, tier: Tier = Tier.PRO): Selection {
        // Removal skips LicensePolicy, so a set over quota can still shrink.
        if (key in record) return copy(record = record - key) // uncheck selalu boleh
        // A refused add returns this same instance.
        if (!LicensePolicy.canAddRecord(tier, record, key)) return this // batas kuota
        return copy(record = record + key)
    }

    fun toggleNotify(key: String) = copy(notify = notify.toggle(key))

    // --- Aksi massal (sesuai aturan lisensi per-tier) ------------------
    fun setRecordAll(keys: Collection<String>, on: Boolean, tier: Tier): Selection {
        if (!LicensePolicy.canRecordAll(tier)) return this
        // Switching off clears record but keeps autoRecordEnabled. Switching on forces it true.
        return copy(record = if (on) keys.toSet() else emptySet(),
                    autoRecordEnabled = if (on) true else autoRecordEnabled)
    }

    /** Atur notify per-member; melanggar mode "semua member" -> keluar dari mode, jadi per-member. */
    fun toggleNotifyOne(key: String, allKeys: Collection<String>): Selection =
        if (notifyAll) copy(notify = allKeys.toSet().toggle(key), notifyAll = false)
        else copy(notify = notify.toggle(key))

    fun setNotifyAll(keys: Collection<String>, on: Boolean, tier: Tier): Selection {
        if (!LicensePolicy.canNotifyAll(tier)) return this
        // In all-members mode notify stays empty. toggleNotifyOne rebuilds it from allKeys when
        // leaving the mode.
        return if (on) copy(notify = emptySet(), notifyAll = true)   // mode "semua = true"
               else copy(notify = emptySet(), notifyAll = false)
    }

    /** Buang member yang sudah tidak ada di roster. */
    fun pruneTo(keys: Collection<String>): Selection {
        val valid = keys.toSet()
        val r = record.intersect(valid); val n = notify.intersect(valid)
        // This returns the same instance when nothing was pruned.
        return if (r.size == record.size && n.size == notify.size) this else copy(record = r, notify = n)
    }
}

/**
 * This returns a new set. Example: {a,b}.toggle("b") -> {a}, and {a}.toggle("b") -> {a,b}.
 */
fun Set<String>.toggle(key: String): Set<String> = if (key in this) this - key else this + key
