package app.elvetec.subtitle

import android.content.Context
import android.util.Log

import app.elvetec.data.AppSettings
import app.elvetec.record.GalleryRec
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingRegistry

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pemroses subtitle otomatis — hanya jalan selama toggle di Pengaturan nyala.
 * Satu rekaman diproses per kunjungan, lalu selesai. Selama ada klip direkam,
 * ia tidak mulai, dan transkripsi ditahan sampai perekaman selesai.
 * Berkas .srt menumpang di app-specific storage — tak pernah masuk galeri.
 */
object SubtitleRunner {

    private const val TAG = "ElvetecSub"
    private val sedangJalan = AtomicBoolean(false)
    /** Rekaman yang gagal diproses di proses ini; dilewati supaya rekaman berikutnya tetap dapat giliran. */
    private val gagal = mutableSetOf<String>()

    /** Apakah pemroses sedang mengerjakan satu rekaman. */
    fun aktif(): Boolean = sedangJalan.get()

    /** Satu kunjungan: proses satu rekaman galeri yang belum ber-subtitle. */
    suspend fun tick(context: Context) {
        if (!AppSettings(context).subtitleOtomatis) return
        if (!SubtitleEngine.siap(context)) return
        // This only checks at the start. A recording that begins later is handled by the bolehLanjut
        // callback passed to transkrip.
        if (RecordingRegistry.count() > 0) return          // masih merekam
        // Only one tick can claim the flag, so a concurrent call returns at once instead of
        // processing a second recording.
        if (!sedangJalan.compareAndSet(false, true)) return
        try {
            prosesSatu(context)
        } catch (e: Exception) {
            Log.e(TAG, "runner: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // Cleared in finally, so an exception or early return never leaves the runner stuck as
            // active.
            sedangJalan.set(false)
        }
    }

    private suspend fun prosesSatu(context: Context) = withContext(Dispatchers.IO) {
        val belum = GalleryStore(context).list().filter { belumAdaSubtitle(context, it) && it.name !in gagal }
        val rec = belum.firstOrNull() ?: return@withContext
        // The total counts every recording still without a subtitle, including this one.
        SubtitleProgress.mulai(rec.name, belum.size)

        val srt = File(folderSubtitle(context), namaSrt(rec))
        val stamp = System.currentTimeMillis()
        val mp4 = File(context.cacheDir, "sub_$stamp.mp4")   // salinan dari galeri
        try {
            // If the stream is null, this returns, and finally still deletes the copy and ends the
            // progress.
            context.contentResolver.openInputStream(rec.uri)?.use { inp ->
                mp4.outputStream().use { out -> inp.copyTo(out) }
            } ?: return@withContext

            val wav = File(context.cacheDir, "sub_$stamp.wav")
            val gagalSedot = AudioRip.wav(context, mp4, wav)
            if (gagalSedot != null) {
                Log.w(TAG, "sedot audio gagal ${rec.name}: $gagalSedot")
                gagal += rec.name
                return@withContext
            }
            runCatching { mp4.delete() }   // salinan video tak lagi dibutuhkan

            val err = SubtitleEngine.transkrip(
                context, wav, srt,
                // lanjut hanya selama tak ada klip yang sedang direkam
                bolehLanjut = { RecordingRegistry.count() == 0 },
                onProgres = { p -> SubtitleProgress.maju(p) },
                onJeda = { m -> SubtitleProgress.ditahan(m) },
            )
            runCatching { wav.delete() }
            if (err != null) { Log.w(TAG, "subtitle gagal ${rec.name}: $err"); gagal += rec.name }
            else Log.d(TAG, "subtitle selesai: ${srt.name}")
        } finally {
            // This also covers the early returns before the delete above.
            runCatching { mp4.delete() }
            SubtitleProgress.selesai()
        }
    }

    // ---------------- lokasi berkas .srt ----------------

    /** Folder .srt di app-specific storage — tak pernah muncul di galeri. */
    fun folderSubtitle(context: Context): File =
        File(context.getExternalFilesDir(null), "subtitles").apply { mkdirs() }

    /** Nama .srt mengikuti nama file video di galeri (hanya beda ekstensi). */
    fun namaSrt(rec: GalleryRec): String = "${rec.name.substringBeforeLast('.')}.srt"

    /** Apakah rekaman sudah punya berkas .srt yang layak. */
    fun adaSubtitle(context: Context, rec: GalleryRec): Boolean =
        !belumAdaSubtitle(context, rec)

    private fun belumAdaSubtitle(context: Context, rec: GalleryRec): Boolean {
        val srt = File(folderSubtitle(context), namaSrt(rec))
        // A file under 16 bytes counts as missing, so that recording is picked up again.
        return !srt.isFile || srt.length() < 16        // <16 byte = berkas rusak/kosong
    }
}
