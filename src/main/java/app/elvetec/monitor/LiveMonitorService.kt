package app.elvetec.monitor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ServiceCompat
import app.elvetec.data.AppSettings
import app.elvetec.data.RosterStore
import app.elvetec.data.SelectionStore
import app.elvetec.net.IdnApi
import app.elvetec.net.ShowroomApi
import app.elvetec.net.TiktokApi
import app.elvetec.net.TiktokSession
import app.elvetec.record.GalleryStore
import app.elvetec.record.HlsRecorder
import app.elvetec.record.RecordingExporter
import app.elvetec.record.RecordingRegistry
import app.elvetec.record.RecordingStore
import app.elvetec.subtitle.SubtitleRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Foreground Service: polling status live semua akun di roster, kirim notif
 * kalau ada yang baru live, dan rekam akun yang dipilih. Service ini tetap
 * jalan walau aplikasi ditutup; START_STICKY membuat sistem menyalakannya
 * lagi kalau proses dibunuh.
 */
class LiveMonitorService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    /** Waktu (elapsedRealtime) sampai kapan wakelock berlaku. */
    private var wakeSampai: Long = 0L

    // onCreate (main thread) and progressLoop (IO) both call this at startup, so one lock at a time.
    @Synchronized
    private fun acquireWakeLock() {
        // Wake lock di-renew dari progressLoop bila sisa waktunya tinggal
        // kurang dari PERPANJANG_SEBELUM_MS.
        val now = SystemClock.elapsedRealtime()
        val lama = wakeLock
        // This is called every 3 s from progressLoop, but it only renews once less than 15 minutes
        // remain. For example, a lock taken at 0 with WAKELOCK_MS of 12 h is renewed only after 11
        // h 45 min.
        if (lama != null && lama.isHeld && now < wakeSampai - PERPANJANG_SEBELUM_MS) return
        // The lock is not reference counted, so one release() frees it whatever the acquire count.
        // The old lock is freed before the new one is taken so two are never held at once.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val baru = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elvetec:monitor").apply {
            setReferenceCounted(false)
            // A timed acquire releases itself after 12 h if renewal stops, for example if
            // progressLoop dies.
            acquire(WAKELOCK_MS)
        }
        wakeLock = baru
        wakeSampai = now + WAKELOCK_MS
    }

    @Synchronized
    private fun releaseWakeLock() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        wakeSampai = 0L
    }

    companion object {
        /** Jeda cek ulang saat stream sedang dijeda. */
        private const val PAUSE_POLL_MS = 30_000L
        /** Jeda sebelum menyambung ulang stream yang putus. */
        private const val RECONNECT_MS = 10_000L
        /** Wake lock diperpanjang bila sisa waktunya kurang dari ini. */
        private const val PERPANJANG_SEBELUM_MS = 15 * 60_000L
        /** Berapa lama tetap mencoba menyambung saat varian stream tak terbaca. */
        private const val OFFLINE_GRACE_MS = 5 * 60_000L
        /** Durasi satu kali acquire wake lock (12 jam). */
        private const val WAKELOCK_MS = 12 * 60L * 60L * 1000L
        /** Jeda setelah playlist berakhir sebelum status live dicek lagi. */
        private const val ENDLIST_GRACE_MS = 3_000L
        /** Berapa kali status offline berturut-turut sebelum live dianggap selesai. */
        private const val END_CONFIRM_CHECKS = 6

        fun start(ctx: Context) {
            AppSettings(ctx).monitorWanted = true
            ctx.startForegroundService(Intent(ctx, LiveMonitorService::class.java))
        }
        fun stop(ctx: Context) {
            AppSettings(ctx).monitorWanted = false
            ctx.stopService(Intent(ctx, LiveMonitorService::class.java))
        }
    }

    private lateinit var store: SelectionStore
    private lateinit var settings: AppSettings
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val showroom = ShowroomApi()
    private val idn = IdnApi()
    /**
     * Passing a lambda defers building AppSettings(this) until TiktokApi invokes it. A field
     * initializer runs in the constructor, before the Service has a base context.
     */
    private val tiktok = TiktokApi { TiktokSession.header(AppSettings(this).tiktokSession) }
    /**
     * This maps userKey to its recording thread. While a key is present, tick never starts a
     * second recording for it.
     */
    private val active = java.util.concurrent.ConcurrentHashMap<String, Thread>()
    /**
     * This is persisted in the "seen" prefs so a service restart does not notify again for lives
     * that are already known.
     */
    private var seen: Map<String, String> = mapOf() // userKey -> key live
    private var roster: List<app.elvetec.data.Member> = emptyList()
    /** Tier lisensi dari siklus tick terakhir. Default NONE. */
    @Volatile private var licenseTier: app.elvetec.data.Tier = app.elvetec.data.Tier.NONE
    /** UserKey streamer yang boleh direkam = irisan pilihan user & kuota tier saat ini. Dibaca juga oleh thread rekam. */
    @Volatile private var allowedKeys: Set<String> = emptySet()
    /** Tier siklus sebelumnya, untuk mendeteksi downgrade (tier turun → notif). */
    @Volatile private var previousTier: app.elvetec.data.Tier = app.elvetec.data.Tier.NONE

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        store = SelectionStore(this)
        settings = AppSettings(this)
        settings.monitorWanted = true
        roster = RosterStore(this).load()
        seen = loadSeen()
        // Bersihkan sisa file mentah di folder rekam.
        GalleryStore(this).cleanupRaw(RecordingStore(this).dir)
        ServiceCompat.startForeground(
            this, Notifier.SERVICE_ID,
            Notifier.serviceNotification(this, "Memantau ${roster.size} akun..."),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )
        scope.launch { loop() }
        // Update teks notif service & wake lock secara berkala.
        scope.launch { progressLoop() }
        // Proses subtitle lewat SubtitleRunner.
        scope.launch { subtitleLoop() }
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY: kalau sistem matiin, Android restart service ini.
        scope.launch { runCatching { tick(store.load()) } }
        return START_STICKY
    }

    override fun onDestroy() {
        // The gate is emptied before the scope is cancelled because recording runs on plain
        // Threads that scope.cancel() does not stop. Each thread checks allowedKeys before every
        // attempt and inside the HlsRecorder stop check, so it finishes its current segment and
        // then exports.
        allowedKeys = emptySet() // gate mati segera; thread rekam berhenti tanpa rekam-ulang
        scope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    private suspend fun loop() {
        while (true) {
            runCatching { tick(store.load()) }
            delay(store.pollSeconds * 1000L)
        }
    }

    /** Update notif service tiap 3 detik: jumlah akun dipantau atau ringkasan rekaman aktif. */
    private suspend fun progressLoop() {
        // n counts 3 s iterations: 200 × 3 s = 600 s, so the first quota check comes about ten
        // minutes after start, not at startup.
        var n = 0
        while (true) {
            acquireWakeLock()
            RecordingRegistry.measure()
            val a = RecordingRegistry.count()
            Notifier.updateService(
                this,
                if (a == 0) "Memantau ${roster.size} akun…" else RecordingRegistry.summary(),
                a > 0
            )
            // kuota simpan dicek tiap 200 putaran (~10 menit)
            if (++n % 200 == 0) applyQuota()
            delay(3_000)
        }
    }

    /** Jalankan satu putaran SubtitleRunner tiap 3 detik. */
    private suspend fun subtitleLoop() {
        while (true) {
            runCatching { SubtitleRunner.tick(this) }
            delay(3_000)
        }
    }

    /** Auto-hapus (kalau aktif): hapus rekaman lama bila melebihi batas ukuran/umur. */
    private fun applyQuota() {
        if (!settings.storageAutoDelete) return
        val r = runCatching {
            GalleryStore(this).enforceQuota(settings.maxBytes(), settings.storageMaxDays)
        }.getOrNull() ?: return
        if (r.first > 0) android.util.Log.i("ElvetecQuota", "hapus ${r.first} rekaman lama · ${(r.second / 1_000_000)} MB")
    }

    /** loop() and onStartCommand both tick; one at a time, so a live is noticed and recorded once. */
    private val tickLock = Mutex()

    private suspend fun tick(sel: app.elvetec.data.Selection) = tickLock.withLock { withContext(Dispatchers.IO) {
        roster = RosterStore(this@LiveMonitorService).load()
        // Refresh lisensi tiap siklus lalu sinkronkan tier ke SelectionStore.
        val tier = app.elvetec.data.LicenseStore(this@LiveMonitorService).refresh()
        app.elvetec.data.SelectionStore(this@LiveMonitorService)
            .syncLicense(app.elvetec.data.LicenseStore(this@LiveMonitorService).key, tier)
        // The selection is loaded again after syncLicense because the sync, or the UI, may have
        // changed it since the caller's load.
        val s = app.elvetec.data.SelectionStore(this@LiveMonitorService).load() // load ULANG: bisa berubah via UI
        // Selections for accounts removed from the roster are dropped before the gate is computed.
        val selKeys = s.pruneTo(roster.map { it.idnUser }) // buang pilihan akun yang tak ada lagi di roster
        // Gate RECORD = irisan pilihan & kuota tier (urutan pilih).
        val cap = app.elvetec.data.LicensePolicy.recordLimit(tier)
        // Auto-record off gives an empty set. An unlimited cap gives the whole selection.
        // Otherwise the first cap entries are kept; for example, cap 2 with record [a, b, c] gives
        // {a, b}.
        val recKeys: Set<String> = when {
            !selKeys.autoRecordEnabled -> emptySet()
            cap == Int.MAX_VALUE -> selKeys.record
            else -> selKeys.record.take(cap).toSet()
        }
        licenseTier = tier
        allowedKeys = recKeys // thread rekam baca ini: streamer yang di-drop berhenti direkam
        // This compares record limits rather than tiers, so a change between tiers with the same
        // limit sends no notice.
        if (app.elvetec.data.LicensePolicy.recordLimit(tier) < app.elvetec.data.LicensePolicy.recordLimit(previousTier))
            Notifier.notifyLicenseDowngrade(this@LiveMonitorService) // tier turun → beritahu
        previousTier = tier
        val nowLive = mutableMapOf<String, String>()
        val liveHls = mutableMapOf<String, String>()

        // SHOWROOM: poll per akun (batch 6) untuk akun yang direkam atau dinotif.
        val showroomMembers = roster.filter {
            wantRecord(selKeys, recKeys, this@LiveMonitorService, it.idnUser) || selKeys.shouldNotify(it.idnUser)
        }
        for (chunk in showroomMembers.chunked(6)) {
            chunk.map { m -> m to runCatching { showroom.status(m.showroomKey) }.getOrNull() }
                .forEach { (m, st) ->
                    if (st != null && st.isLive()) {
                        // The prefix marks the platform. Later it picks the label ("sr:" is
                        // SHOWROOM, "tt:" is TIKTOK, anything else is IDN), and the text after the
                        // first ':' becomes the session id.
                        nowLive[m.idnUser] = "sr:${st.liveId}"
                        // Cuma akun yang direkam yang ditarik URL stream-nya.
                        if (wantRecord(selKeys, recKeys, this@LiveMonitorService, m.idnUser)) {
                            runCatching { showroom.recordUrl(st.roomId) }.getOrNull()
                                ?.let { liveHls[m.idnUser] = it }
                        }
                    }
                }
        }
        // IDN: satu daftar live untuk semua akun.
        runCatching { idn.liveList() }.getOrDefault(emptyList()).forEach { st ->
            val m = roster.firstOrNull { it.idnUser.equals(st.username, true) } ?: return@forEach
            // IDN is written without a containsKey check. It overwrites a SHOWROOM entry for the
            // same account, while TikTok never overwrites. The order of precedence is IDN, then
            // SHOWROOM, then TikTok.
            nowLive[m.idnUser] = "idn:${st.slug}"
            if (wantRecord(selKeys, recKeys, this@LiveMonitorService, m.idnUser)) {
                liveHls[m.idnUser] = st.playbackUrl
            }
        }
        // TIKTOK: poll per username (batch 6), cuma akun yang punya handle TikTok.
        // Akun yang sudah live di platform lain tidak ditimpa.
        val tiktokMembers = roster.filter {
            it.tiktokUser.isNotBlank() &&
                (wantRecord(selKeys, recKeys, this@LiveMonitorService, it.idnUser) || selKeys.shouldNotify(it.idnUser))
        }
        for (chunk in tiktokMembers.chunked(6)) {
            chunk.map { m -> m to runCatching { tiktok.status(m.tiktokUser) }.getOrNull() }
                .forEach { (m, st) ->
                    if (st != null && st.isLive() && !nowLive.containsKey(m.idnUser)) {
                        nowLive[m.idnUser] = "tt:${st.roomId}"
                        if (wantRecord(selKeys, recKeys, this@LiveMonitorService, m.idnUser) && st.hls.isNotBlank()) liveHls[m.idnUser] = st.hls
                    }
                }
        }

        // Notif cuma buat akun yang baru live dan minta diingatkan.
        val baru = LiveDiff.newLives(seen, nowLive)
        baru.forEach { (userKey, liveKey) ->
            if (selKeys.shouldNotify(userKey)) {
                val nama = roster.firstOrNull { it.idnUser == userKey }?.name ?: userKey
                val plat = if (liveKey.startsWith("sr:")) "SHOWROOM"
                           else if (liveKey.startsWith("tt:")) "TIKTOK" else "IDN"
                Notifier.notifyLive(this@LiveMonitorService, nama, plat, liveKey)
            }
        }
        // Snapshot live disimpan PENUH (juga kalau kosong), supaya "baru live"
        // dihitung terhadap siklus sebelumnya.
        seen = nowLive
        // The prefs are cleared and rewritten each tick, so an empty snapshot wipes them too. An
        // account that drops out for one tick and returns counts as newly live.
        saveSeen(nowLive)

        // Selama masih live dan lolos gate, rekam. Stop paksa dihapus begitu akun tidak live lagi.
        RecordingRegistry.clearStopsOutside(nowLive.keys)
        for (userKey in nowLive.keys) {
            if (!wantRecord(selKeys, recKeys, this@LiveMonitorService, userKey)) continue
            if (active.containsKey(userKey)) continue // sudah direkam
            // A manual stop holds while the account stays live. clearStopsOutside drops it once
            // the account is absent from nowLive, so the next live is recorded again.
            if (userKey in RecordingRegistry.forceStop.value) continue // di-stop paksa
            // With no stream URL (recordUrl failed, blank TikTok hls, or not fetched), the account
            // is still counted live for notification. Recording is retried on the next tick.
            val url = liveHls[userKey] ?: continue
            val liveKey = nowLive.getValue(userKey)
            val plat = if (liveKey.startsWith("sr:")) "SHOWROOM"
                       else if (liveKey.startsWith("tt:")) "TIKTOK" else "IDN"
            // For example, "sr:12345" gives the session id "12345". The same id lets
            // RecordingStore reuse the same file and seq after a restart.
            startRecording(userKey, url, plat, liveKey.substringAfter(':'))
        }
    } }

    // Gate rekam: auto-record aktif, akun masuk kuota, dan sekarang di dalam jam rekam.
    private fun wantRecord(sel: app.elvetec.data.Selection, recKeys: Set<String>, ctx: LiveMonitorService, userKey: String): Boolean =
        sel.autoRecordEnabled && userKey in recKeys && ctx.settings.inWindow()

    private fun startRecording(userKey: String, url: String, platform: String, sessionId: String? = null) {
        val name = roster.firstOrNull { it.idnUser == userKey }?.name ?: userKey

        // Batalkan rekam bila ruang simpan tidak cukup, dan beritahu pengguna.
        settings.lowSpaceReason()?.let { reason ->
            Log.w("ElvetecRec", "rekam $name dibatalkan: $reason")
            Notifier.notifyNoSpace(this, name, reason)
            // Nothing has been added to active or the registry, so the next tick tries again while
            // the account is still live.
            return
        }

        val store = RecordingStore(this)
        val file = store.rawFor(name, platform, sessionId)
        val (seq, initDone) = store.readSeq(file) // lanjut dari seq terakhir bila file sesi yang sama sudah ada
        RecordingRegistry.start(RecordingRegistry.Active(userKey, name, platform, file, System.currentTimeMillis()))
        Log.d("ElvetecRec", "mulai sesi rekam $name ($platform) sesi=$sessionId -> ${file.name} (seq=$seq)")

        val t = Thread {
            try {
                var partFile = file       // berganti ke bagian baru saat stream restart
                var seq = seq
                var initDone = initDone
                var url = url
                var total = 0L
                var liveEnded = false     // live dikonfirmasi selesai (offline berturut-turut)
                sesi@ while (true) {
                    var offlineSince = 0L
                    var endChecks = 0
                    rekam@ while (true) {
                        if (!allowedKeys.contains(userKey) || userKey in RecordingRegistry.forceStop.value || !settings.inWindow()) break@rekam
                        val variant = runCatching { HlsRecorder().pickVariant(url) }.getOrNull()
                        if (variant == null) {
                            // Varian tak terbaca: cek status live lalu coba sambung ulang.
                            when (liveStatus(userKey, platform, true)) {
                                LiveStatus.PAUSED -> {
                                    Log.d("ElvetecRec", "$name paused — tunggu resume")
                                    Thread.sleep(PAUSE_POLL_MS)
                                    resolveUrl(userKey, platform)?.let { url = it }
                                    // Restarting sesi resets offlineSince and endChecks, so a
                                    // pause never counts toward ending the live.
                                    continue@sesi
                                }
                                LiveStatus.LIVE -> offlineSince = 0L
                                // ENDED must be seen END_CONFIRM_CHECKS (6) times, with about
                                // RECONNECT_MS (10 s) between checks, so roughly a minute, before
                                // liveEnded is set. Until then the loop keeps reconnecting.
                                LiveStatus.ENDED -> if (++endChecks >= END_CONFIRM_CHECKS) {
                                    liveEnded = true
                                    break@rekam
                                }
                            }
                            if (offlineSince == 0L) offlineSince = System.currentTimeMillis()
                            // Leaving here keeps liveEnded false, which only changes the log
                            // wording at export. The parts are still merged and exported.
                            if (System.currentTimeMillis() - offlineSince > OFFLINE_GRACE_MS) break@rekam
                            Thread.sleep(RECONNECT_MS)
                            resolveUrl(userKey, platform)?.let { url = it }
                            continue@rekam
                        }
                        // onSeq saves progress as segments arrive so a killed process resumes from
                        // the last seq. The stop check also ends recording when the time window
                        // closes.
                        val result = HlsRecorder().record(
                            variant, partFile, true, seq, initDone,
                            onSeq = { seq2, init2 -> store.writeSeq(partFile, seq2, init2) }
                        ) {
                            !allowedKeys.contains(userKey) || userKey in RecordingRegistry.forceStop.value ||
                                !settings.inWindow()
                        }
                        seq = result.lastSeq
                        initDone = result.initDone
                        // The final seq is saved even when onSeq was not called for the last
                        // segment.
                        store.writeSeq(partFile, seq, initDone)
                        Log.d(
                            "ElvetecRec",
                            "segmen $name ended=${result.ended} restarted=${result.restarted} seq=$seq +${result.bytes} B file=${partFile.name} total=${partFile.length()} B"
                        )
                        if (result.restarted) {
                            // Stream restart: lanjut di file bagian baru.
                            val next = store.nextPart(name, platform, sessionId, partFile)
                            Log.d("ElvetecRec", "stream restart $name — bagian baru ${next.name}")
                            partFile = next
                            RecordingRegistry.start(
                                RecordingRegistry.Active(userKey, name, platform, partFile, System.currentTimeMillis())
                            )
                            initDone = false
                            // A new part starts from scratch. seq -1 and initDone false make the
                            // recorder fetch the init segment again for the new file.
                            seq = -1
                            continue@rekam
                        }
                        if (result.ended) {
                            when (liveStatus(userKey, platform, true)) {
                                LiveStatus.PAUSED, LiveStatus.LIVE -> {
                                    offlineSince = 0L
                                    endChecks = 0
                                }
                                // This break also leaves liveEnded false. Until the 6th ENDED, the
                                // loop waits ENDLIST_GRACE_MS and reconnects with a fresh URL.
                                LiveStatus.ENDED -> if (++endChecks >= END_CONFIRM_CHECKS) break@rekam
                            }
                            Thread.sleep(ENDLIST_GRACE_MS)
                            resolveUrl(userKey, platform)?.let { url = it }
                        } else {
                            if (!allowedKeys.contains(userKey)) break@rekam
                            // The extra IDN pause query is made only when this attempt wrote no
                            // bytes.
                            when (liveStatus(userKey, platform, result.bytes == 0L)) {
                                LiveStatus.PAUSED -> {
                                    Log.d("ElvetecRec", "$name paused — tunggu resume")
                                    offlineSince = 0L
                                    endChecks = 0
                                }
                                LiveStatus.LIVE -> {
                                    offlineSince = 0L
                                    endChecks = 0
                                }
                                LiveStatus.ENDED -> if (++endChecks >= END_CONFIRM_CHECKS) {
                                    liveEnded = true
                                    break@rekam
                                }
                            }
                            Thread.sleep(RECONNECT_MS)
                            resolveUrl(userKey, platform)?.let { url = it }
                        }
                    }
                    // This line is reached only when rekam breaks, and it ends sesi. Only the
                    // pause branch restarts sesi.
                    break
                }

                // Rekam selesai: gabung semua bagian sesi lalu ekspor ke Galeri.
                Log.d("ElvetecRec", "selesai rekam $name · ${partFile.length()} bytes")
                val manual = userKey in RecordingRegistry.forceStop.value
                // The first file is passed so every part split off by stream restarts in this
                // session is merged.
                val semua = store.sessionFiles(name, platform, sessionId, file)
                Log.d(
                    "ElvetecRec",
                    if (manual && !liveEnded) "dihentikan manual $name — ekspor ${semua.size} bagian"
                    else "live selesai $name — ekspor ${semua.size} bagian"
                )
                for (f in semua) total += f.length()
                // runBlocking blocks only this recording thread, never the main thread.
                val uri = runBlocking {
                    RecordingExporter(this@LiveMonitorService).exportMerged(semua, name, platform)
                }
                Log.d("ElvetecRec", "export $name -> $uri (${semua.size} bagian)")
                if (uri != null) {
                    // The seq files are dropped only after a successful export. On failure the
                    // parts and their seq stay on disk.
                    for (f in semua) store.dropSeq(f)
                    Notifier.notifyExportDone(this@LiveMonitorService, uri, "$name · $platform", total)
                    applyQuota()
                } else if (semua.isNotEmpty()) {
                    Notifier.notifyExportFailed(this@LiveMonitorService, name, platform, semua.size)
                }
            } finally {
                // This always runs, even after an exception, so the next tick can start a new
                // recording for this account.
                RecordingRegistry.stop(userKey)
                active.remove(userKey)
            }
        }
        // The thread is put into active before start(), so the remove in its finally block always
        // runs after this put and never before it.
        active[userKey] = t
        t.start()
    }

    /** URL stream terbaru akun yang sedang live, untuk menyambung ulang rekaman. */
    private fun resolveUrl(userKey: String, platform: String): String? {
        if (platform == "TIKTOK") {
            val m = roster.firstOrNull { it.idnUser == userKey } ?: return null
            return runCatching { tiktok.status(m.tiktokUser).takeIf { it.isLive() }?.hls?.takeIf { it.isNotBlank() } }.getOrNull()
        }
        if (platform == "SHOWROOM") {
            val m = roster.firstOrNull { it.idnUser == userKey } ?: return null
            return runCatching { showroom.status(m.showroomKey).takeIf { it.isLive() }?.let { showroom.recordUrl(it.roomId) } }.getOrNull()
        }
        // For IDN, userKey itself is matched against the stream username, ignoring case.
        return runCatching { idn.liveList().firstOrNull { it.username.equals(userKey, true) }?.playbackUrl }.getOrNull()
    }

    /** Status live akun. Bila API gagal dianggap masih LIVE; status jeda hanya dicek di IDN bila checkPaused. */
    private fun liveStatus(userKey: String, platform: String, checkPaused: Boolean): LiveStatus {
        if (platform == "TIKTOK") {
            val m = roster.firstOrNull { it.idnUser == userKey } ?: return LiveStatus.ENDED
            return runCatching {
                if (tiktok.status(m.tiktokUser).isLive()) LiveStatus.LIVE else LiveStatus.ENDED
            }.getOrDefault(LiveStatus.LIVE)
        }
        if (platform == "SHOWROOM") {
            val m = roster.firstOrNull { it.idnUser == userKey } ?: return LiveStatus.ENDED
            return runCatching {
                if (showroom.status(m.showroomKey).isLive()) LiveStatus.LIVE else LiveStatus.ENDED
            }.getOrDefault(LiveStatus.LIVE)
        }
        val list = runCatching { idn.liveList() }.getOrNull() ?: return LiveStatus.LIVE
        val stream = list.firstOrNull { it.username.equals(userKey, true) } ?: return LiveStatus.ENDED
        return if (checkPaused && runCatching { idn.isPaused(stream.slug) }.getOrDefault(false)) LiveStatus.PAUSED
        else LiveStatus.LIVE
    }

    private enum class LiveStatus { LIVE, PAUSED, ENDED }

    private fun seenPrefs() = getSharedPreferences("seen", MODE_PRIVATE)
    private fun loadSeen(): Map<String, String> =
        seenPrefs().all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
    private fun saveSeen(m: Map<String, String>) {
        seenPrefs().edit().clear().also { e -> m.forEach { (k, v) -> e.putString(k, v) } }.apply()
    }
}
