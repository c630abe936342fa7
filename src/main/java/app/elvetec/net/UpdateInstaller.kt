/*
 * Downloads a release APK into the app cache, rejects it unless its package name and signing
 * certificates match the installed app, and builds the intent that hands it to an installer.
 * Callers run unduh first and pass the returned file to intentPasang. If install permission is
 * missing, that call returns the settings intent instead, so it must be called again once
 * permission is granted. UpdateWatch compares manifest codes against versiSekarang.
 */
package app.elvetec.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Unduh APK rilis & picu pemasangan sistem lewat FileProvider. Pemasangan butuh izin
 * "pasang aplikasi tak dikenal"; bila belum, kembalikan Intent ke layar pengaturannya.
 */
class UpdateInstaller(private val context: Context) {

    /**
     * Any lookup failure yields 0, so every positive manifest versionCode then counts as newer.
     */
    fun versiSekarang(): Int {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt keeps only the low 32 bits of the long version code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Throwable) { 0 }
    }

    fun versiNamaSekarang(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Throwable) { "" }
    }

    /** Unduh APK ke cache aplikasi. Lempar bila gagal atau bila paket & sertifikat
     *  penandatangannya tidak sama dengan aplikasi terpasang. */
    fun unduh(url: String): File {
        val bytes = Http().getBytes(url)
        // Bodies under 1024 bytes are rejected before anything is written to disk.
        if (bytes.size < 1024) error("Berkas terlalu kecil")
        val out = File(context.cacheDir, BERKAS)
        // The fixed name BERKAS means each download overwrites the previous one.
        out.writeBytes(bytes)
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // An unparseable archive gives null here, which fails the package-name check below and
        // deletes the file.
        val arsip = pm.getPackageArchiveInfo(out.path, flags)
        val terpasang = pm.getPackageInfo(context.packageName, flags)
        val sertArsip = sertifikat(arsip)
        val sertTerpasang = sertifikat(terpasang)
        // A single certificate string shared by both sets is enough to pass.
        if (arsip?.packageName != context.packageName || sertArsip.isNullOrEmpty() ||
            sertTerpasang.isNullOrEmpty() || sertArsip.intersect(sertTerpasang).isEmpty()
        ) {
            out.delete()
            error("Tanda tangan APK tidak cocok")
        }
        return out
    }

    private fun sertifikat(info: PackageInfo?): Set<String>? {
        info ?: return null
        val sigs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val s = info.signingInfo ?: return null
            // With one signer, the rotation history is used, so an APK signed by an older key in
            // that lineage still matches.
            if (s.hasMultipleSigners()) s.apkContentsSigners else s.signingCertificateHistory
        } else @Suppress("DEPRECATION") info.signatures
        return sigs?.map { it.toCharsString() }?.toSet()
    }

    /** Intent pemasangan untuk [apk]; bila izin "pasang aplikasi tak dikenal" belum
     *  diberikan, kembalikan Intent ke layar pengaturannya. */
    fun intentPasang(apk: File): Intent {
        val pm = context.packageManager
        if (!pm.canRequestPackageInstalls()) {
            return Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        }
        // getUriForFile throws if the cache file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK is needed because
            // context may not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Utamakan penginstal paket sistem bila tersedia.
        val systemInstaller = pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }.distinct()
            .firstOrNull { it.endsWith(".packageinstaller") || it == "com.android.packageinstaller" }
        // If no package installer matches, the intent stays implicit and the system chooses the
        // handler.
        if (systemInstaller != null) intent.setPackage(systemInstaller)
        return intent
    }

    companion object { private const val BERKAS = "elvetec-baru.apk" }
}
