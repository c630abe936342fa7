/*
 * Creates the app's notification channels and posts every notification the monitor and recorder
 * show: the ongoing service notice, live alerts, errors, finished exports and updates.
 * ensureChannels registers the four channel ids, and the builders below post to those ids, so it
 * should run before any notification is posted. Each post picks a notification id. Fixed ids make
 * a new post replace the last one of that kind, and hash-based ids give one entry per member,
 * live, platform or file. Most posts swallow exceptions, but notifyLive and notifyLicenseDowngrade
 * let failures reach the caller.
 */
package app.elvetec.monitor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.elvetec.MainActivity
import app.elvetec.R

/**
 * Channel & notifikasi. Tap-to-open berbasis NAMA member.
 */
object Notifier {
    /**
     * Channel id strings: ensureChannels registers them and every Notification.Builder below names
     * one of them.
     */
    const val CHANNEL_LIVE = "live"
    const val CHANNEL_SERVICE = "service"
    const val CHANNEL_DONE = "done"
    const val CHANNEL_UPDATE = "update"
    /**
     * Shared id for the ongoing service notification, so each updateService call replaces it in
     * place rather than adding a new one.
     */
    const val SERVICE_ID = 1001

    /**
     * Creating a channel whose id already exists changes nothing beyond its name, so calling this
     * repeatedly is harmless; the importance level only takes effect the first time a channel is
     * created.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL_LIVE, "Live akun", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_SERVICE, "Monitor service", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_DONE, "Rekaman selesai", NotificationManager.IMPORTANCE_DEFAULT))
        // Update: IMPORTANCE_DEFAULT (beep, bukan heads-up).
        nm.createNotificationChannel(NotificationChannel(CHANNEL_UPDATE, "Pembaruan app", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * The notification is ongoing so it cannot be swiped away, and setOnlyAlertOnce keeps the
     * frequent text updates under SERVICE_ID from sounding again.
     */
    fun serviceNotification(ctx: Context, text: String, recording: Boolean = false): Notification {
        return Notification.Builder(ctx, CHANNEL_SERVICE)
            .setSmallIcon(if (recording) android.R.drawable.presence_video_online else R.drawable.ic_notif_monitor)
            .setContentTitle(if (recording) "elvetec — merekam" else "elvetec — monitor aktif")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Any failure, including a failed system-service lookup, is ignored, so a status refresh never
     * crashes the monitor.
     */
    fun updateService(ctx: Context, text: String, recording: Boolean) {
        try {
            ctx.getSystemService(NotificationManager::class.java)!!
                .notify(SERVICE_ID, serviceNotification(ctx, text, recording))
        } catch (_: Throwable) {}
    }

    fun notifyLive(ctx: Context, member: String, platform: String, liveId: String) {
        // The id comes from member plus liveId. Re-notifying the same live replaces its
        // notification, while a new liveId gets its own. The same value is the PendingIntent
        // request code, which keeps each live's tap intent separate.
        val id = (member + liveId).hashCode()
        val open = Intent(ctx, MainActivity::class.java).apply {
            // With SINGLE_TOP, a MainActivity already on top gets the "liveMember" extra through
            // onNewIntent instead of a second instance being created.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("liveMember", member)
        }
        val pi = android.app.PendingIntent.getActivity(
            ctx, id, open,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val n = android.app.Notification.Builder(ctx, CHANNEL_LIVE)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("$member sedang live")
            .setContentText("Platform: $platform — tap untuk buka")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // Not wrapped in try/catch, so a missing service or a post failure propagates to the
        // caller.
        ctx.getSystemService(NotificationManager::class.java)!!.notify(id, n)
    }

    // Beritahu kalau lisensi turun saat monitor jalan.
    fun notifyLicenseDowngrade(ctx: Context) {
        val n = android.app.Notification.Builder(ctx, CHANNEL_LIVE)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Lisensi tidak aktif")
            .setContentText("Perekaman dihentikan. Aktifkan lisensi di tab Setelan.")
            .setAutoCancel(true)
            .build()
        // Fixed id 2002, so repeated downgrades leave a single notification. It has no content
        // intent, so tapping only dismisses it.
        ctx.getSystemService(NotificationManager::class.java)!!.notify(2002, n)
    }

    // Rekaman gagal dimulai (mis. disk/path) — beritahu, jangan diam.
    fun notifyNoSpace(ctx: Context, member: String, reason: String) {
        val open = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity and hands
            // it the openTab extra.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openTab", 3)
        }
        // Request code and notification id are both the fixed value 4001, so a later failure
        // replaces the earlier one and shows the newest member and reason.
        val pi = android.app.PendingIntent.getActivity(
            ctx, 4001, open,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val n = android.app.Notification.Builder(ctx, CHANNEL_LIVE)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Rekaman tidak dimulai")
            .setContentText("$member — $reason")
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try { ctx.getSystemService(NotificationManager::class.java)!!.notify(4001, n) } catch (_: Throwable) {}
    }

    // Ekspor gagal: bagian .raw tetap disimpan — arahkan user ke tab Rekaman untuk menggabung ulang.
    fun notifyExportFailed(ctx: Context, member: String, platform: String, parts: Int) {
        // The id comes from member plus platform, so repeated export failures for the same pair
        // replace each other instead of piling up.
        val id = (member + platform).hashCode() + 77
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openTab", 2) // tab Rekaman = gabung ulang di situ
        }
        val pi = android.app.PendingIntent.getActivity(
            ctx, id, open,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // This short line is the collapsed text; the BigTextStyle below shows a longer wording
        // when the notification is expanded.
        val text = "$member · $platform — $parts bagian .raw disimpan, buka tab Rekaman"
        val n = android.app.Notification.Builder(ctx, CHANNEL_DONE)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("Rekaman belum jadi mp4")
            .setContentText(text)
            .setStyle(android.app.Notification.BigTextStyle().bigText(
                "$member · $platform — $parts bagian .raw disimpan. " +
                    "Buka tab Rekaman untuk menggabung ulang."
            ))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try { ctx.getSystemService(NotificationManager::class.java)!!.notify(id, n) } catch (_: Throwable) {}
    }

    // Update tersedia. Tap: langsung ke tab Setelan (openTab=3).
    fun notifyUpdate(ctx: Context, versionName: String, notes: String) {
        val open = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("openTab", 3)
        }
        val pi = android.app.PendingIntent.getActivity(
            ctx, 3001, open,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Blank or whitespace-only notes fall back to a default line. The collapsed text is cut to
        // 120 characters, while the expanded style shows the full body.
        val body = notes.trim().ifBlank { "Buka Setelan untuk memasang." }
        val n = android.app.Notification.Builder(ctx, CHANNEL_UPDATE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Versi $versionName tersedia")
            .setContentText(body.take(120))
            .setStyle(android.app.Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try { ctx.getSystemService(NotificationManager::class.java)!!.notify(3001, n) } catch (_: Throwable) {}
    }

    // Ekspor sukses: tap = putar, tombol "Bagikan" = chooser.
    fun notifyExportDone(ctx: Context, uri: Uri, title: String, sizeBytes: Long) {
        // The id comes from the URI hash and serves as the tap intent's request code; the share
        // action uses id + 1, so the two PendingIntents keep separate request codes.
        val id = uri.hashCode()
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            // The read grant lets whichever player handles ACTION_VIEW open the content URI; the
            // share intent adds the same grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val viewPi = android.app.PendingIntent.getActivity(
            ctx, id, view,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"; putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val sharePi = android.app.PendingIntent.getActivity(
            ctx, id + 1, Intent.createChooser(share, "Bagikan rekaman"),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Decimal megabytes: 15_500_000 bytes gives "15.5 MB". format uses the default locale, so
        // the decimal separator can appear as a comma.
        val size = "%.1f MB".format(sizeBytes / 1_000_000.0)
        val n = android.app.Notification.Builder(ctx, CHANNEL_DONE)
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setContentTitle("Rekaman siap: $title")
            .setContentText("$size · tersimpan di Galeri")
            .setAutoCancel(true)
            .setContentIntent(viewPi)
            .addAction(android.app.Notification.Action.Builder(android.R.drawable.ic_media_play, "Putar", viewPi).build())
            .addAction(android.app.Notification.Action.Builder(android.R.drawable.ic_menu_share, "Bagikan", sharePi).build())
            .build()
        try { ctx.getSystemService(NotificationManager::class.java)!!.notify(id, n) } catch (_: Throwable) {}
    }
}
