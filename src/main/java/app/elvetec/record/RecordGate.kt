package app.elvetec.record

import android.content.Context
import app.elvetec.data.AppSettings
import app.elvetec.data.LicensePolicy
import app.elvetec.data.LicenseStore
import app.elvetec.data.RosterStore
import app.elvetec.data.SelectionStore

/**
 * Gerbang rekam — satu sumber kebenaran untuk "akun itu layak direkam atau
 * tidak".
 */
object RecordGate {
    data class Snapshot(
        val autoRecord: Boolean,
        val effective: Set<String>,
        /** Kuota lisensi: 0 = tanpa lisensi, [Int.MAX_VALUE] = tanpa batas,
         * selainnya = kuota BASIC. */
        val limit: Int,
        /** Alasan blok umum; null = boleh jalan. */
        val blockReason: String?,
    )

    /** Memuat lisensi, pilihan akun (dipangkas ke roster) dan kondisi ruang. */
    fun load(context: Context): Snapshot {
        val licenseStore = LicenseStore(context)
        val tier = licenseStore.refresh()
        val selectionStore = SelectionStore(context)
        /**
         * This runs before load() so the selection reflects the tier just refreshed.
         */
        selectionStore.syncLicense(licenseStore.key, tier)
        val sel = selectionStore.load()
        val limit = LicensePolicy.recordLimit(tier)
        val rosterKeys = RosterStore(context).load().map { it.idnUser }
        val pruned = sel.pruneTo(rosterKeys)
        /**
         * With a finite limit, only the first `limit` entries in the pruned selection's order are
         * kept. For example, limit 3 with 5 selected accounts keeps 3.
         */
        val effective = if (limit == Int.MAX_VALUE) pruned.record
        else pruned.record.take(limit).toSet()
        return Snapshot(
            autoRecord = sel.autoRecordEnabled,
            effective = effective,
            limit = limit,
            // Alasan blok dari pengaturan, atau peringatan ruang penyimpanan rendah.
            blockReason = AppSettings(context).blockReason()
                ?: AppSettings.lowSpaceReasonFor(AppSettings(context).freeBytes())
        )
    }

    /**
     * Alasan [memberKey] tak layak direkam, atau null bila layak.
     * Urutan pemeriksaan: lisensi → auto-record → akun efektif → alasan blok.
     */
    fun reason(s: Snapshot, memberKey: String): String? = when {
        // Checked first because limit 0 leaves the effective set empty, so every key would
        // otherwise get the quota message.
        s.limit == 0 -> "tanpa lisensi"
        !s.autoRecord -> "auto-record mati"
        // Under a BASIC limit, a missing key may be unselected or over quota, and both cases get
        // the quota message.
        memberKey !in s.effective -> if (s.limit == Int.MAX_VALUE) "akun belum dicentang"
        else "kuota BASIC ${s.limit} akun"
        else -> s.blockReason
    }
}
