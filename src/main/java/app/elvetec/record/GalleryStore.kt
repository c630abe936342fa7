package app.elvetec.record

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * Daftar/hapus rekaman yang sudah masuk galeri (Movies/elvetec), lewat
 * MediaStore. Satu rekaman adalah satu Video MediaStore.
 */
class GalleryStore(private val context: Context) {

    /**
     * Row IDs from the query are appended to this same URI to build each record's URI.
     */
    private val collection: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /** Semua rekaman milik app ini, terbaru dulu. */
    fun list(): List<GalleryRec> {
        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
        )
        // RELATIVE_PATH is only queried on API 29 and up; older versions match the absolute DATA
        // path, so both patterns target the Movies/elvetec folder.
        val (sel, args) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?" to arrayOf("Movies/elvetec%")
        else
            "${MediaStore.Video.Media.DATA} LIKE ?" to arrayOf("%/Movies/elvetec/%")
        val out = ArrayList<GalleryRec>()
        context.contentResolver.query(
            collection, proj, sel, args, "${MediaStore.Video.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val iId = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val iName = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val iSize = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val iDate = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            while (c.moveToNext()) {
                val uri = ContentUris.withAppendedId(collection, c.getLong(iId))
                // A null display name becomes "?" so the record still lists.
                out.add(GalleryRec(uri, c.getString(iName) ?: "?", c.getLong(iSize), c.getLong(iDate)))
            }
        }
        return out
    }

    /** Hapus satu rekaman dari galeri + thumbnail-nya. */
    fun delete(rec: GalleryRec): Boolean {
        // Any throwable is treated as zero rows deleted, so callers get false rather than an
        // exception.
        val n = try { context.contentResolver.delete(rec.uri, null, null) } catch (_: Throwable) { 0 }
        // The thumbnail is removed only after the media row is actually gone.
        if (n > 0) Thumbnails.hapus(context, rec.name)
        return n > 0
    }

    /** Bersihkan file kosong, serta file sementara (raw/ts/mp4) di dir yang lebih tua dari 7 hari. */
    fun cleanupRaw(dir: File) {
        // Seven days is 604,800,000 ms.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 3600 * 1000
        dir.listFiles()?.filter {
            (it.isFile && it.length() == 0L) || (it.lastModified() < cutoff && it.extension.lowercase() in setOf("raw", "ts", "mp4"))
        }?.forEach { it.delete() }
    }

    /**
     * Kuota galeri HP: hapus rekaman (terlama dulu) sampai muat `maxBytes`,
     * & hapus yang lebih tua dari `maxDays`. `maxBytes`/`maxDays` 0 = tak terbatas.
     * Aman bila gagal.
     */
    fun enforceQuota(maxBytes: Long, maxDays: Int): Pair<Int, Long> {
        val recs = try { list() } catch (_: Throwable) { emptyList() }
        // A failed query also ends up here and returns (0, 0).
        if (recs.isEmpty()) return 0 to 0L
        val nowSec = System.currentTimeMillis() / 1000
        val cutDate = if (maxDays > 0) nowSec - maxDays * 86400L else 0L
        var total = recs.sumOf { it.size }
        var reclaimed = 0L; var deleted = 0
        // recs terbaru dulu; hapus dari belakang (terlama) sampai kuota/usia aman.
        for (r in recs.asReversed()) {
            // A dateAdded of 0 never counts as too old.
            val tooOld = r.dateAdded in 1 until cutDate
            // Re-checked on every record because total only shrinks on successful deletes.
            // Example: 5 GB total, 4 GB limit, oldest is 2 GB; deleting it leaves 3 GB, so newer
            // records are kept.
            val overQuota = maxBytes > 0 && total > maxBytes
            if (!tooOld && !overQuota) continue
            val n = try { context.contentResolver.delete(r.uri, null, null) } catch (_: Throwable) { 0 }
            if (n > 0) { Thumbnails.hapus(context, r.name); total -= r.size; reclaimed += r.size; deleted++ }
        }
        return deleted to reclaimed
    }
}
