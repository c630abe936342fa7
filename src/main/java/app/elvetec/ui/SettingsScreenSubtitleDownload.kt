/*
 * Downloads the subtitle model and reports progress into subPersen through the callback. It then
 * clears the downloading flag and checks again whether the engine is ready. The downloader returns
 * null on success or an error message on failure.
 */
package app.elvetec.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.elvetec.data.AppSettings
import app.elvetec.subtitle.ModelDownloader
import app.elvetec.subtitle.SubtitleEngine

// Mengunduh model subtitle; bila gagal, pesan ditampilkan dan subtitle otomatis dimatikan.
internal suspend fun settingsScreenSubtitleDownload(
    context: Context,
    settings: AppSettings,
    subPersen: MutableState<Int>,
    subUnduh: MutableState<Boolean>,
    subSiap: MutableState<Boolean>,
    subPesan: MutableState<String>,
    subOtomatis: MutableState<Boolean>,
) {
    val err = ModelDownloader.unduh(context) { subPersen.value = it }
    subUnduh.value = false
    subSiap.value = SubtitleEngine.siap(context)
    // On success the message is cleared to an empty string.
    subPesan.value = err ?: ""
    // Only on failure is auto-subtitle turned off, both in UI state and in stored settings; on
    // success both are left as they were.
    if (err != null) { subOtomatis.value = false; settings.subtitleOtomatis = false }
}
