/*
 * Holds a context, one gallery record, an activity-result launcher taking and returning a nullable
 * Uri, and three UI state holders as a no-argument function object.
 */
package app.elvetec.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.elvetec.record.GalleryRec

/** Aksi untuk satu item galeri dengan launcher; meneruskan nilai yang ditangkap ke [onGalleryRecLaunch]. */
internal class GalleryRecLaunchAction(
  private val ctx: Context,
  private val rec: GalleryRec,
  private val launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
  private val busy: MutableState<String?>,
  private val note: MutableState<String>,
  private val picked: MutableState<Uri?>,
) : () -> Unit {
  /**
   * Every invocation hands over the same launcher and state holders, so repeated calls reuse one
   * launcher instance.
   */
  override operator fun invoke() = onGalleryRecLaunch(ctx, rec, launcher, busy,
      note, picked)
}
