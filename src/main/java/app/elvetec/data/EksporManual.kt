package app.elvetec.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

// Salin file rekaman ke folder tujuan via SAF:
//  - nama tujuan selalu berakhiran .mp4 (yang sudah .mp4 tidak diubah)
//  - file dengan nama sama di folder tujuan ditimpa
//  - salinan yang lebih kecil dari sumber dianggap tidak utuh dan dihapus
//  - master di HP tidak pernah dihapus
//  - gagal => kembalikan null dan kabari lewat pesan
object EksporManual {

    private const val TAG = "ElvetecEkspor"

    /**
     * The check ignores case, so "clip" becomes "clip.mp4" and "A.MP4" is kept as it is.
     */
    fun namaTujuan(nama: String): String =
        if (nama.lowercase().endsWith(".mp4")) nama else "$nama.mp4"

    fun salin(
        context: Context,
        treeUri: Uri,
        sumber: Uri,
        nama: String,
        pesan: (String) -> Unit = {},
    ): Uri? {
        val resolver = context.contentResolver

        // -1 = ukuran sumber tidak diketahui
        val ukuranSumber = runCatching {
            resolver.openAssetFileDescriptor(sumber, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        // Only a known empty source stops here; an unknown size (-1) still goes on to the copy.
        if (ukuranSumber == 0L) {
            pesan("File rekaman kosong.")
            return null
        }

        // If the grant cannot be kept, this is only logged and the copy goes on with the current
        // access.
        runCatching {
            resolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }.onFailure { Log.d(TAG, "izin permanen tidak tersedia: ${it.message}") }

        val namaFile = namaTujuan(nama)
        val folderId = DocumentsContract.getTreeDocumentId(treeUri)
        val induk = DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId)

        // Cari file bernama sama di folder tujuan
        val idLama = runCatching {
            resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)),
                arrayOf("document_id", "_display_name"),
                null, null, null,
            )?.use { cursor ->
                var ketemu: String? = null
                while (cursor.moveToNext()) {
                    // Exact, case-sensitive match on the display name; the first match is the one
                    // overwritten.
                    if (cursor.getString(1) == namaFile) {
                        ketemu = cursor.getString(0)
                        break
                    }
                }
                ketemu
            }
        }.getOrNull()

        val tujuan = if (idLama != null) {
            DocumentsContract.buildDocumentUriUsingTree(treeUri, idLama)
        } else {
            runCatching {
                DocumentsContract.createDocument(resolver, induk, "video/mp4", namaFile)
            }.getOrNull()
        }
        if (tujuan == null) {
            pesan("Tidak bisa membuat file di folder tujuan.")
            return null
        }

        val berhasil = runCatching {
            // A null stream throws inside runCatching, so it takes the same failure path as an I/O
            // error. "wt" truncates a longer file being overwritten.
            resolver.openOutputStream(tujuan, "wt")!!.use { keluar ->
                resolver.openInputStream(sumber)!!.use { masuk ->
                    masuk.copyTo(keluar, 262144)
                }
            }
            true
        }.getOrElse {
            Log.w(TAG, "salin gagal: ${it.message}")
            false
        }
        if (!berhasil) {
            // This also deletes an older file with the same name that was being overwritten.
            runCatching { DocumentsContract.deleteDocument(resolver, tujuan) }
            pesan("Penyalinan gagal. Rekaman tetap aman di HP.")
            return null
        }

        // Verifikasi ukuran salinan; -1 = tidak diketahui
        val ukuranTujuan = runCatching {
            resolver.query(tujuan, arrayOf("_size"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else -1L
            } ?: -1L
        }.getOrDefault(-1L)
        // Deletes only when both sizes are known and the copy is smaller: source 1000 and copy 800
        // is deleted. An unknown source (-1) gives an empty range, and a copy size of 0 or -1
        // passes.
        if (ukuranTujuan in 1 until ukuranSumber) {
            runCatching { DocumentsContract.deleteDocument(resolver, tujuan) }
            pesan("Salinan tidak utuh. Rekaman tetap aman di HP.")
            return null
        }
        return tujuan
    }
}
