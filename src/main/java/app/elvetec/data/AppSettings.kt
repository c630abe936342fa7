package app.elvetec.data

import android.content.Context
import android.os.StatFs

// ===== preferensi (SharedPreferences) =================================================
class AppSettings(private val context: Context) {
    /**
     * Every setter uses apply(), so writes reach disk asynchronously while readers in this process
     * see the new value at once.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Subtitle otomatis. Default mati. */
    var subtitleOtomatis: Boolean
        get() = prefs.getBoolean("subtitle_otomatis", false)
        set(v) { prefs.edit().putBoolean("subtitle_otomatis", v).apply() }

    /** Hapus file klip asli setelah dipindah. Default mati. */
    var hapusSetelahPindah: Boolean
        get() = prefs.getBoolean("hapus_setelah_pindah", false)
        set(v) { prefs.edit().putBoolean("hapus_setelah_pindah", v).apply() }

    /** Hapus otomatis kalau melewati batas storage. Default mati. */
    var storageAutoDelete: Boolean
        get() = prefs.getBoolean("storage_auto_delete", false)
        set(v) { prefs.edit().putBoolean("storage_auto_delete", v).apply() }

    /**
     * These are decimal gigabytes. maxBytes turns the default 10 into 10,000,000,000 bytes,
     * computed as Long so large values don't overflow Int.
     */
    var storageMaxGb: Int
        get() = prefs.getInt("storage_max_gb", 10)
        set(v) { prefs.edit().putInt("storage_max_gb", v).apply() }

    /** Batas umur rekaman dalam hari (default 14). */
    var storageMaxDays: Int
        get() = prefs.getInt("storage_max_days", 14)
        set(v) { prefs.edit().putInt("storage_max_days", v).apply() }

    /** Mulai otomatis setelah perangkat reboot. Default mati. */
    var bootAutoStart: Boolean
        get() = prefs.getBoolean("boot_auto_start", false)
        set(v) { prefs.edit().putBoolean("boot_auto_start", v).apply() }

    /* ====== JADWAL REKAM ====== */
    var scheduleEnabled: Boolean
        get() = prefs.getBoolean("schedule_enabled", false)
        set(v) { prefs.edit().putBoolean("schedule_enabled", v).apply() }
    /** Menit sejak tengah malam (waktu lokal). */
    var scheduleStart: Int
        get() = prefs.getInt("schedule_start", 18 * 60)
        set(v) { prefs.edit().putInt("schedule_start", v).apply() }
    /**
     * This is minutes since midnight, like scheduleStart. The default 1440 is shown by label as
     * 00:00, so the default window reads 18:00–00:00.
     */
    var scheduleEnd: Int
        get() = prefs.getInt("schedule_end", 24 * 60)
        set(v) { prefs.edit().putInt("schedule_end", v).apply() }

    /** Apakah user ingin monitor berjalan. Default false. */
    var monitorWanted: Boolean
        get() = prefs.getBoolean("monitor_wanted", false)
        set(v) { prefs.edit().putBoolean("monitor_wanted", v).apply() }

    /** Token sesi TikTok milik user; di-trim saat disimpan. Kosong = belum diisi. */
    var tiktokSession: String
        get() = prefs.getString("tiktok_session", "") ?: ""
        set(v) { prefs.edit().putString("tiktok_session", v.trim()).apply() }

    /** Di dalam jam rekam sekarang? (Selalu true kalau terjadwal MATI.) */
    fun inWindow(now: Long = System.currentTimeMillis()): Boolean {
        // With the schedule off, the time is ignored and recording is always allowed.
        if (!scheduleEnabled) return true
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        // This is the local minute of day, 0–1439, with seconds dropped; 18:30 gives 1110.
        val minute = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE)
        return ScheduleWindow.contains(scheduleStart, scheduleEnd, minute)
    }

    /** Alasan rekam diblokir karena di luar jam rekam. Null kalau boleh rekam. */
    fun blockReason(now: Long = System.currentTimeMillis()): String? =
        if (inWindow(now)) null
        else "di luar jam rekam (${label(scheduleStart)}–${label(scheduleEnd)})"

    /* ====== PENGAMAN STORAGE ====== */
    fun maxBytes(): Long = storageMaxGb * 1_000_000_000L

    /** Ruang bebas di partisi folder app eksternal (atau folder internal), dalam byte. */
    fun freeBytes(): Long = try {
        // The internal files dir is used when external storage is unavailable.
        val dir = context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath
        // A read failure returns Long.MAX_VALUE, so lowSpaceReason never blocks recording because
        // of it.
        StatFs(dir).availableBytes
    } catch (_: Throwable) { Long.MAX_VALUE } // gagal baca → jangan blokir rekaman

    /** Alasan kalau ruang bebas dianggap terlalu sedikit buat rekaman baru. Null = aman. */
    fun lowSpaceReason(): String? = lowSpaceReasonFor(freeBytes())

    /**
     * The message uses decimal MB, so free 850,000,000 reports 850 MB. A negative free value is
     * shown as 0.
     */
    companion object {
        /** Ambang ruang bebas minimum untuk start rekaman baru (~1 GB). */
        const val MIN_FREE_BYTES = 1_000_000_000L

        /** Logika murni ambang ruang bebas. */
        fun lowSpaceReasonFor(free: Long): String? =
            if (free < MIN_FREE_BYTES) "penyimpanan hampir penuh (sisa ${(free / 1_000_000).coerceAtLeast(0L)} MB)" else null

        /** 1080 → "18:00". */
        fun label(minutes: Int): String =
            "%02d:%02d".format((minutes / 60) % 24, minutes % 60)
    }
}
