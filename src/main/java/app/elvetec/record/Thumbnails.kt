/*
 * Makes and removes small JPEG thumbnails for recordings. buatDariFile grabs one frame from a
 * video, scales it to a fixed width and writes it; hapus deletes it. Both build the path through
 * berkas, so they always agree on the file for a given name.
 */
package app.elvetec.record

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File

/** Thumbnail rekaman: JPEG kecil di filesDir/thumbs, bernama seperti rekamannya. */
object Thumbnails {
    /**
     * Target width in pixels; the height follows the frame's aspect ratio.
     */
    private const val LEBAR = 320

    private fun berkas(ctx: Context, name: String): File =
        File(File(ctx.filesDir, "thumbs").apply { mkdirs() }, "$name.jpg")

    /** Ambil satu frame (detik ke-1) dari [file], kecilkan, simpan sebagai JPEG. */
    fun buatDariFile(ctx: Context, file: File, name: String) {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            // The time is in microseconds, so this is the one-second mark; a null frame returns
            // with no thumbnail written.
            val frame = mmr.getFrameAtTime(1_000_000) ?: return
            // Keeps the aspect ratio, e.g. 1280×720 gives 320×(720*320/1280) = 320×180; maxOf(1,
            // …) stops a very wide frame from giving height 0.
            val kecil = Bitmap.createScaledBitmap(frame, LEBAR, maxOf(1, frame.height * LEBAR / frame.width), true)
            berkas(ctx, name).outputStream().use { kecil.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        } finally {
            // Runs in finally, so the retriever is freed even when setDataSource throws or the
            // early return fires.
            mmr.release()
        }
    }

    fun hapus(ctx: Context, name: String) {
        berkas(ctx, name).delete()
    }
}
