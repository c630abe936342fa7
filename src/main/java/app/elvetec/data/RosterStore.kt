package app.elvetec.data

import android.content.Context
import android.net.Uri
import app.elvetec.net.Http
import java.io.File

/**
 * Sumber data roster/member dinamis.
 *
 * Default = members.json bawaan (assets). Sumber dapat diganti dengan mengambil
 * JSON dari URL (remote) atau paste JSON. Hasil ambil-jarak-jauh disimpan ke file
 * internal agar bertahan setelah app ditutup.
 */
class RosterStore(private val context: Context) {

    private val file = File(context.filesDir, FILE_NAME)

    /** Roster aktif; jatuh ke asset bawaan bila file remote belum/rusak. Di-cache &
     *  di-invalidate lewat mtime berdasar-revisi agar tiap baca tidak re-parse JSON. */
    @Volatile private var cache: List<Member>? = null
    @Volatile private var cacheStamp: Long = -1L

    fun load(): List<Member> {
        val store = MemberStore(context)
        // The file mtime in ms is shifted three digits and the last three digits of rev() are
        // added. Example: mtime 5000, rev 1234 -> 5_000_234. A missing file counts as mtime 0.
        val stamp = (if (file.exists()) file.lastModified() else 0L) * 1000L +
            (store.rev() % 1000L)
        // The stamp is compared only after a cache exists. A reset stamp of -1 never matches.
        cache?.let { if (stamp == cacheStamp) return it }
        // A remote file that fails to parse falls back to the asset. An asset failure propagates.
        val parsed = runCatching { RosterParser.parse(readRaw()) }
            .getOrElse { RosterParser.parse(assetJson()) }
        // The cache holds the result of store.apply, not the raw parse.
        val merged = store.apply(parsed)
        cache = merged
        cacheStamp = stamp
        return merged
    }

    /**
     * This calls load(), so it may parse JSON.
     */
    fun info(): RosterInfo =
        RosterInfo(load().size, file.exists(), if (file.exists()) file.lastModified() else 0L)

    /** Simpan JSON mentah sebagai roster (paste atau download). Lempar error bila invalid. */
    fun save(json: String): List<Member> {
        // Parsing runs before the write, so invalid JSON leaves the current file untouched.
        val members = RosterParser.parse(json)   // gagal -> exception, tidak menimpa
        // Counting happens after parse filtering, so a roster of only account-less members is
        // rejected.
        require(members.size >= MIN_MEMBERS) { "Roster terlalu sedikit (${members.size} member), dibatalkan" }
        file.writeText(json)
        // Clearing the stamp forces a re-parse even if the new file gets the same mtime.
        cache = null; cacheStamp = -1L   // muat ulang roster sekarang
        return members
    }

    /** Hapus roster remote, kembali ke bawaan. */
    fun reset() { file.delete(); cache = null; cacheStamp = -1L }

    private fun readRaw(): String = if (file.exists()) file.readText() else assetJson()

    private fun assetJson() = context.assets.open("members.json").bufferedReader().use { it.readText() }

    /** Ambil roster dari URL. Kembalikan jumlah member yang di-load. Http di-inject agar
     *  bisa di-test tanpa jaringan. Produksi pakai Http() default. */
    fun updateFrom(url: String, http: Http = Http()): Int {
        val scheme = Uri.parse(url).scheme
        // A null scheme, as in a relative URL, is rejected. Both "http" and "https" pass.
        require(scheme != null && scheme.startsWith("http")) { "URL harus http(s)" }
        return save(http.getText(url)).size
    }

    companion object {
        private const val FILE_NAME = "members_remote.json"
        private const val MIN_MEMBERS = 1

        const val DEFAULT_URL = ""
    }
}
