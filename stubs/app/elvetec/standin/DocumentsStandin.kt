// Stands in for the documents provider behind the folder a user picks with
// ACTION_OPEN_DOCUMENT_TREE, for the calls EksporManual makes: list the tree's children, create and
// delete a document (DocumentsContract.createDocument/deleteDocument arrive as call()), its _size,
// and openFile. One flat folder, backed by the app's files/standin-docs/; document id = file name,
// "root" = the folder. Register: Robolectric.buildContentProvider(DocumentsStandin::class.java)
// .create(DocumentsStandin.AUTHORITY); the picked folder is DocumentsStandin.treeUri().
package app.elvetec.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File

class DocumentsStandin : ContentProvider() {
    companion object {
        const val AUTHORITY = "app.elvetec.standin.documents"
        fun treeUri(): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
    }

    private fun dir() = File(context!!.filesDir, "standin-docs").apply { mkdirs() }

    private fun file(uri: Uri): File {
        val id = DocumentsContract.getDocumentId(uri)
        return if (id == "root") dir() else File(dir(), id)
    }

    override fun onCreate() = true
    /**
     * Every uri, the root folder included, reports video/mp4 here. A DocumentsProvider answers
     * with the document's own MIME type, which is the directory type for folders.
     */
    override fun getType(uri: Uri): String = "video/mp4"

    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val cols = proj ?: arrayOf("document_id", "_display_name", "_size", "mime_type")
        val files = if (uri.lastPathSegment == "children") dir().listFiles().orEmpty().toList() else listOf(file(uri))
        return MatrixCursor(cols).apply {
            for (f in files.filter { it.exists() }) addRow(cols.map {
                when (it) {
                    "document_id" -> if (f == dir()) "root" else f.name
                    "_display_name" -> f.name
                    "_size" -> f.length()
                    "mime_type" -> if (f.isDirectory) DocumentsContract.Document.MIME_TYPE_DIR else "video/mp4"
                    else -> null
                }
            })
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val uri = extras?.getParcelable<Uri>(DocumentsContract.EXTRA_URI) ?: return null
        val tree = DocumentsContract.getTreeDocumentId(uri)
        return when (method) {
            "android:createDocument" -> {
                val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ?: "dokumen"
                File(dir(), name).createNewFile()
                Bundle().apply {
                    putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                        DocumentsContract.buildTreeDocumentUri(AUTHORITY, tree), name))
                }
            }
            "android:deleteDocument" -> { file(uri).delete(); Bundle() }
            else -> null
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri)
        if (mode == "w" || "t" in mode) f.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * These return null or 0, whereas DocumentsProvider throws UnsupportedOperationException for
     * insert, update and delete.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
}
