// Stands in for the device's MediaStore (authority "media") in Robolectric runs: the Video.Media
// table that GalleryStore, RecordingExporter and SubtitleRunner use (insert, query with their
// selection and order, update of IS_PENDING, delete, openFile). Rows live in an in-memory SQLite
// table, the videos as files under the app's files/standin-media/<relative_path>.
// Register: Robolectric.buildContentProvider(MediaStoreStandin::class.java).create("media")
package app.elvetec.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandin : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                "relative_path TEXT, is_pending INTEGER DEFAULT 0, description TEXT, _size INTEGER DEFAULT 0, " +
                "date_added INTEGER, _data TEXT)",
        )
        return true
    }

    /** The row's _id for an item URI, e.g. content://media/external/video/media/3; null for the collection. */
    private fun id(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    private fun where(uri: Uri, sel: String?): String? =
        id(uri)?.let { i -> "_id = $i" + (sel?.let { " AND ($it)" } ?: "") } ?: sel

    override fun getType(uri: Uri): String = "video/mp4"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val name = v.getAsString("_display_name") ?: "video.mp4"
        val file = File(context!!.filesDir, "standin-media/${v.getAsString("relative_path") ?: "Movies"}/$name")
        file.parentFile?.mkdirs()
        file.createNewFile()
        v.put("_data", file.path)
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("video", null, v))
    }

    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        // _size follows the file, as the real store measures it.
        db.rawQuery("SELECT _id, _data FROM video", null).use { c ->
            while (c.moveToNext()) db.execSQL("UPDATE video SET _size = ? WHERE _id = ?", arrayOf(File(c.getString(1)).length(), c.getLong(0)))
        }
        // Like the real store, the collection leaves out rows still pending.
        val w = if (id(uri) == null) "is_pending = 0" + (sel?.let { " AND ($it)" } ?: "") else where(uri, sel)
        return db.query("video", proj, w, args, null, null, order)
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int =
        db.update("video", values, where(uri, sel), args)

    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
        db.query("video", arrayOf("_data"), where(uri, sel), args, null, null, null).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("video", where(uri, sel), args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.query("video", arrayOf("_data"), where(uri, null), null, null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null } ?: throw FileNotFoundException(uri.toString())
        val file = File(path)
        if (mode == "w" || "t" in mode) file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
}
