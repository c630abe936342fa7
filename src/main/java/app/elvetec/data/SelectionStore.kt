package app.elvetec.data

import android.content.Context

class SelectionStore(context: Context) {
    private val p = context.getSharedPreferences("selection", Context.MODE_PRIVATE)

    /**
     * The sets from getStringSet are copied because the instance SharedPreferences returns must
     * not be modified.
     */
    fun load() = Selection(
        record = p.getStringSet("record", emptySet())!!.toSet(),
        notify = p.getStringSet("notify", emptySet())!!.toSet(),
        notifyAll = p.getBoolean("notifyAll", false),
        autoRecordEnabled = p.getBoolean("autoRecord", true),
    )

    /**
     * apply() writes asynchronously. A load() right after still sees the new values in memory.
     */
    fun save(s: Selection) {
        p.edit()
            .putStringSet("record", s.record)
            .putStringSet("notify", s.notify)
            .putBoolean("notifyAll", s.notifyAll)
            .putBoolean("autoRecord", s.autoRecordEnabled)
            .apply()
    }

    /** Tag identitas lisensi (key/tier) terakhir; bila berubah, record/notify milik
     *  lisensi lama dikosongkan. */
    private var licenseTag: String
        get() = p.getString("licenseTag", "") ?: ""
        set(v) { p.edit().putString("licenseTag", v).apply() }

    /** Selaraskan dengan lisensi saat ini. Kembalikan true bila pilihan di-reset. */
    fun syncLicense(key: String, tier: Tier): Boolean {
        // The old tag must be read before it is overwritten below, or the reset check would
        // compare against the new tag.
        val old = licenseTag
        val reset = LicenseTag.shouldReset(old, key, tier)
        if (reset) save(Selection()) // akses lama tidak menempel di lisensi baru
        // The tag is written only when it differs, avoiding a redundant edit on every sync.
        if (old != LicenseTag.of(key, tier)) licenseTag = LicenseTag.of(key, tier)
        return reset
    }

    /** Buang pilihan member yang tak ada lagi di roster; true bila pilihan berubah. */
    fun refreshSnapshot(roster: List<Member>): Boolean {
        val old = load()
        val pruned = old.pruneTo(roster.map { it.idnUser })
        if (pruned === old) return false
        save(pruned)
        return true
    }

    // Default 60 dtk.
    var pollSeconds: Int
        get() = p.getInt("pollSeconds", 60)
        set(v) { p.edit().putInt("pollSeconds", v).apply() }
}
