/*
 * Builds the Settings tab as a scrolling column of cards for monitoring, storage, the TikTok
 * session, roster transfer and app info, and shows at most one dialog at a time, chosen by the
 * string key in dlg. State is seeded once from AppSettings, SelectionStore and the other stores,
 * then handed by reference to helper content builders that open dialogs by setting dlg. Each
 * dialog branch writes a pick to both its state and its store, so the screen updates without
 * rereading. Slow work such as measuring storage, checking for updates, cleanup and downloads runs
 * on Dispatchers.IO.
 */
package app.elvetec.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.elvetec.data.AppSettings
import app.elvetec.data.LicenseStore
import app.elvetec.data.Member
import app.elvetec.data.Selection
import app.elvetec.data.SelectionStore
import app.elvetec.data.Tier
import app.elvetec.monitor.MonitorStatus
import app.elvetec.net.UpdateInfo
import app.elvetec.net.UpdateInstaller
import app.elvetec.net.UpdateWatch
import app.elvetec.record.GalleryStore
import app.elvetec.record.RecordingStore
import app.elvetec.subtitle.SubtitleEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tab Setelan: kartu-kartu setelan dan dialognya, dipilih lewat kunci [dlg]. */
@Composable
fun SettingsScreen(
    activeSelection: Selection,
    roster: List<Member>,
    tier: Tier,
    onLicenseChanged: () -> Unit,
    onRosterImported: () -> Unit,
    onSelectionChange: (Selection) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyless remember creates each store once while the screen stays composed, not on every
    // recomposition.
    val settings = remember { AppSettings(ctx) }
    val selStore = remember { SelectionStore(ctx) }
    val licenseStore = remember { LicenseStore(ctx) }
    val installer = remember { UpdateInstaller(ctx) }
    // Holds a key such as "interval" or "update" that picks a branch of the when block below, and
    // null shows no dialog. A key with no matching branch also shows nothing.
    val dlg = remember { mutableStateOf<String?>(null) }
    // Seeded once here and then passed, together with batteryFree, to monitorStatusLoop in the
    // first LaunchedEffect.
    val running = remember { mutableStateOf(MonitorStatus.running(ctx)) }
    val batteryFree = remember { mutableStateOf(MonitorStatus.batteryFree(ctx)) }
    // These states mirror persisted values. Each dialog writes the state and the setting together,
    // so the two stay equal for as long as the screen is open.
    val poll = remember { mutableIntStateOf(selStore.pollSeconds) }
    val schedOn = remember { mutableStateOf(settings.scheduleEnabled) }
    val schedStart = remember { mutableIntStateOf(settings.scheduleStart) }
    val schedEnd = remember { mutableIntStateOf(settings.scheduleEnd) }
    val bootStart = remember { mutableStateOf(settings.bootAutoStart) }
    val maxGb = remember { mutableIntStateOf(settings.storageMaxGb) }
    val maxDays = remember { mutableIntStateOf(settings.storageMaxDays) }
    val autoDelete = remember { mutableStateOf(settings.storageAutoDelete) }
    val subOtomatis = remember { mutableStateOf(settings.subtitleOtomatis) }
    val subSiap = remember { mutableStateOf(SubtitleEngine.siap(ctx)) }
    val subUnduh = remember { mutableStateOf(false) }
    val subPersen = remember { mutableIntStateOf(0) }
    val subPesan = remember { mutableStateOf("") }
    val hapusAsli = remember { mutableStateOf(settings.hapusSetelahPindah) }
    // Shows a placeholder until the first IO measurement returns.
    val ruang = remember { mutableStateOf("…") }
    // Version counter for the storage figure; the LaunchedEffect keyed on it runs again after each
    // increment.
    val ruangVer = remember { mutableIntStateOf(0) }
    val bersihMsg = remember { mutableStateOf("") }
    // Mirrors the stored session, and the TikTok dialog buttons update it and the setting
    // together.
    val tiktokSession = remember { mutableStateOf(settings.tiktokSession) }
    val sesiInput = remember { mutableStateOf("") }
    val sesiMsg = remember { mutableStateOf("") }
    val sesiBusy = remember { mutableStateOf(false) }
    // Stays null until a check succeeds, because getOrNull turns a failed check into null.
    val info = remember { mutableStateOf<UpdateInfo?>(null) }
    val updMsg = remember { mutableStateOf("") }
    val keyInput = remember { mutableStateOf("") }
    val licenseMsg = remember { mutableStateOf("") }
    // Busy flag for the license confirm button.
    val busy = remember { mutableStateOf(false) }

    // A Unit key starts this once when the screen enters composition, and it is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) { monitorStatusLoop(ctx, running, batteryFree) }
    // Runs at first composition with ruangVer 0 and again after each cleanup button bumps the
    // counter.
    LaunchedEffect(ruangVer.intValue) { ruang.value = withContext(Dispatchers.IO) { ruangTerpakai(ctx) } }
    // Cek pembaruan sekali saat tab dibuka; dialog "update" memeriksa lagi.
    LaunchedEffect(Unit) { info.value = withContext(Dispatchers.IO) { checkForUpdate() }.getOrNull() }

    Column(
        Modifier.fillMaxSize().glassPanel().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The trailing lambda is empty, so the header gets no action here.
        ScreenHeader("Setelan", if (running.value) "Monitor berjalan" else "Monitor mati") {}
        SectionLabel("MONITOR & REKAM")
        GlassCard {
            SettingsScreenContent(ctx, activeSelection, onSelectionChange, settings, running, poll, dlg,
                batteryFree, schedOn, schedStart, schedEnd, bootStart).show()
        }
        SectionLabel("PENYIMPANAN")
        GlassCard {
            SettingsScreenStorageContent(settings, scope, ctx, ruang.value, maxGb, dlg, maxDays, autoDelete,
                subOtomatis, subSiap, subUnduh, subPersen, subPesan, hapusAsli)()
        }
        SectionLabel("TIKTOK")
        GlassCard { SettingsScreenSessionContent(tiktokSession, sesiInput, sesiMsg, dlg)() }
        SectionLabel("DAFTAR AKUN")
        GlassCard { SetRow("Impor / ekspor daftar", "JSON") { dlg.value = "roster" } }
        SectionLabel("TENTANG")
        GlassCard { SettingsScreenAboutContent(installer, tier, ctx, info, dlg)() }
    }

    // Shared close action used by most dialogs. It only clears dlg and leaves their other state
    // untouched.
    val tutup = { dlg.value = null }
    // In the pickers, 0 stands for "Tanpa batas" for size and age, and each pick is written to
    // both the state and the store before the dialog closes.
    when (dlg.value) {
        "interval" -> PilihAngka("Interval cek", listOf(30, 60, 120, 300), poll.intValue,
            { "$it detik" }, tutup) { poll.intValue = it; selStore.pollSeconds = it }
        "ukuran" -> PilihAngka("Batas ukuran", listOf(0, 5, 10, 20, 50), maxGb.intValue,
            { if (it == 0) "Tanpa batas" else "$it GB" }, tutup) { maxGb.intValue = it; settings.storageMaxGb = it }
        "umur" -> PilihAngka("Umur file", listOf(0, 3, 7, 14, 30), maxDays.intValue,
            { if (it == 0) "Tanpa batas" else "$it hari" }, tutup) { maxDays.intValue = it; settings.storageMaxDays = it }
        "jadwal" -> AlertDialog(onDismissRequest = tutup, title = { Text("Jadwal rekam") },
            text = { SettingsScheduleContent(settings, schedOn, ctx, schedStart, schedEnd)() },
            confirmButton = { TextButton(onClick = tutup) { Text("Selesai") } })
        "bersihkan" -> AlertDialog(onDismissRequest = { tutup(); bersihMsg.value = "" },
            title = { Text("Bersihkan penyimpanan") },
            text = {
                Column {
                    // Reads the same measured string as the storage card, which refreshes after
                    // either cleanup.
                    Text("Terpakai: ${ruang.value}")
                    Text("Sisa mentah: file kosong dan file rekam sementara yang lebih dari 7 hari. " +
                        "Batas: hapus rekaman galeri terlama sampai sesuai batas ukuran dan umur.",
                        Modifier.padding(top = 8.dp), color = Skin.Muted)
                    // Holds the result of the last cleanup, and both close paths clear it so it
                    // does not carry over to the next opening.
                    if (bersihMsg.value.isNotBlank()) Text(bersihMsg.value, Modifier.padding(top = 8.dp), color = Skin.Accent)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Cleanup runs on IO, and the message and counter update back on the
                        // composition scope.
                        withContext(Dispatchers.IO) { GalleryStore(ctx).cleanupRaw(RecordingStore(ctx).dir) }
                        // Bumping the counter makes the storage LaunchedEffect measure again, so
                        // "Terpakai" shows the new size.
                        bersihMsg.value = "Sisa mentah dibersihkan"; ruangVer.intValue++
                    }
                }) { Text("Sisa mentah") }
                TextButton(onClick = {
                    scope.launch {
                        val (n, b) = withContext(Dispatchers.IO) {
                            // Passes the current size and age limits and gets back a pair of
                            // deleted count and freed bytes.
                            GalleryStore(ctx).enforceQuota(settings.maxBytes(), settings.storageMaxDays)
                        }
                        // Bytes are divided by 1_000_000, so sizes are decimal megabytes.
                        bersihMsg.value = "$n rekaman dihapus (${b / 1_000_000} MB)"; ruangVer.intValue++
                    }
                }) { Text("Terapkan batas") }
            },
            dismissButton = { TextButton(onClick = { tutup(); bersihMsg.value = "" }) { Text("Tutup") } })
        "tiktok" -> AlertDialog(onDismissRequest = tutup, title = { Text("Sesi TikTok") },
            text = TiktokSessionDialogText(sesiInput, sesiMsg, dlg),
            confirmButton = TiktokSessionSaveButton(scope, settings, sesiBusy, sesiInput, sesiMsg, tiktokSession, dlg),
            dismissButton = TiktokSessionDismissButton(settings, tiktokSession, sesiInput, sesiMsg, dlg))
        "tiktok_tutor" -> AlertDialog(onDismissRequest = tutup, title = { Text("Cara ambil sessionid_ss") },
            text = {
                Text("1. Buka tiktok.com di browser komputer dan masuk ke akun TikTok.\n" +
                    "2. Buka Developer Tools (F12) → Application/Storage → Cookies → https://www.tiktok.com.\n" +
                    "3. Cari cookie bernama sessionid_ss lalu salin nilainya.\n" +
                    "4. Kembali ke Setelan → Sesi TikTok, tempel nilainya, lalu Simpan.\n" +
                    "Jangan bagikan nilai ini ke siapa pun: isinya setara login akunmu.")
            },
            confirmButton = { TextButton(onClick = { dlg.value = "tiktok" }) { Text("Isi sesi") } },
            dismissButton = { TextButton(onClick = tutup) { Text("Tutup") } })
        "update" -> {
            // Because it sits inside the "update" branch, this effect starts each time the dialog
            // opens and is cancelled if it closes before the check finishes.
            LaunchedEffect(Unit) {
                updMsg.value = "Memeriksa…"
                val r = withContext(Dispatchers.IO) { checkForUpdate() }
                // A failed check replaces any earlier result with null, so the dialog then reports
                // the installed version as current.
                info.value = r.getOrNull()
                // An empty message on success clears the "Memeriksa…" text, while a failure shows
                // the exception message or its class name.
                updMsg.value = r.exceptionOrNull()?.let { "Gagal memeriksa: ${it.message ?: it.javaClass.simpleName}" } ?: ""
            }
            // Computed again on every recomposition from the latest info, where null means there
            // is no newer version to offer.
            val baru = UpdateWatch.newerThanInstalled(ctx, info.value)
            // The confirm slot shows the download button only when baru is non-null.
            AlertDialog(onDismissRequest = tutup, title = { Text("Pembaruan") },
                text = {
                    Column {
                        // A blank versionName falls back to the numeric versionCode.
                        Text(if (baru == null) "Versi terpasang ${installer.versiNamaSekarang()} sudah terbaru."
                            else "Versi ${baru.versionName.ifBlank { baru.versionCode.toString() }} tersedia.")
                        if (baru != null && baru.notes.isNotBlank()) Text(baru.notes, Modifier.padding(top = 6.dp), color = Skin.Muted)
                        // The check and the download share this one message line, so the later of
                        // the two wins.
                        if (updMsg.value.isNotBlank()) Text(updMsg.value, Modifier.padding(top = 8.dp), color = Skin.Accent)
                    }
                },
                confirmButton = {
                    if (baru != null) TextButton(onClick = {
                        updMsg.value = "Mengunduh…"
                        scope.launch {
                            // Gagal unduh atau tanda tangan tak cocok → pesan; sukses → layar pasang.
                            runCatching { withContext(Dispatchers.IO) { installer.unduh(baru.apkUrl) } }
                                .onSuccess { updMsg.value = ""; ctx.startActivity(installer.intentPasang(it)) }
                                .onFailure { updMsg.value = "Gagal: ${it.message ?: it.javaClass.simpleName}" }
                        }
                    }) { Text("Unduh & pasang") }
                },
                dismissButton = { TextButton(onClick = tutup) { Text("Tutup") } })
        }
        "lisensi" -> AlertDialog(onDismissRequest = { dlg.value = null; licenseMsg.value = "" },
            title = { Text("Lisensi") },
            text = { SettingsScreen32(tier, licenseStore.expiryMillis(), licenseStore, keyInput, licenseMsg)() },
            confirmButton = { SettingsScreen30(tier, scope, licenseStore, onLicenseChanged, busy, keyInput, licenseMsg)() },
            dismissButton = { LicenseDismissButton(dlg, licenseMsg)() })
        "roster" -> RosterTransferDialog(roster, tutup) { dlg.value = null; onRosterImported() }
    }
}

/** Dialog pilihan angka; nilai terpilih disimpan lewat [onPick] lalu dialog ditutup. */
@Composable
private fun PilihAngka(judul: String, opsi: List<Int>, now: Int, label: (Int) -> String,
                       onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // A chip tap calls onPick and then onDismiss, while "Batal" only dismisses and leaves the
    // value unchanged.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(judul) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip equal to now is highlighted, and if now is not among the options, none
                // is.
                opsi.forEach { v -> GlassChip(v == now, { onPick(v); onDismiss() }, label(v)) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Batal") } })
}

/** Pemilih jam (24 jam) mulai dari [minutes]; hasilnya menit sejak tengah malam. */
fun pickTime(ctx: Context, minutes: Int, onPicked: (Int) -> Unit) {
    // Splits minutes into a 24-hour hour and a minute. For example, 1410 gives 23:30 and 1500
    // gives 01:00 through % 24, while picking 07:05 reports 425.
    TimePickerDialog(ctx, { _, h, m -> onPicked(h * 60 + m) }, (minutes / 60) % 24, minutes % 60, true).show()
}

/** Ruang yang dipakai rekaman galeri dan file mentah. */
private fun ruangTerpakai(ctx: Context): String {
    // Any failure while listing the gallery counts as 0 bytes instead of breaking the screen.
    val galeri = runCatching { GalleryStore(ctx).list().sumOf { it.size } }.getOrDefault(0L)
    // A null from listFiles, such as for a missing directory, counts as 0.
    val mentah = RecordingStore(ctx).dir.listFiles()?.sumOf { it.length() } ?: 0L
    // Uses decimal gigabytes, so 1_500_000_000 bytes shows as 1.5. format follows the default
    // locale, so the decimal separator can differ.
    return "%.1f GB · mentah %.1f GB".format(galeri / 1e9, mentah / 1e9)
}
