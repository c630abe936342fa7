package app.elvetec.record

import android.net.Uri

/** Satu rekaman di galeri Movies/elvetec. */
data class GalleryRec(val uri: Uri, val name: String, val size: Long, val dateAdded: Long)
