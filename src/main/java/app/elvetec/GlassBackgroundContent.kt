/*
 * Builds the app's main tabbed screen over a full-screen dark background. It holds selection,
 * roster and license tier in Compose state, loaded from three stores, and hands them with
 * callbacks to each tab screen. Selection changes from any screen are mirrored in state and saved
 * to the selection store. Bumping a version counter reloads the roster, which reruns a snapshot
 * refresh of the selection. Background loops poll the license store for tier changes every 15
 * seconds and for pending messages every 10 seconds. The chosen tab and an opened room or video
 * URL survive recreation, and the back key clears the URL before returning to tab 0.
 */
package app.elvetec

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.elvetec.data.LicensePolicy
import app.elvetec.data.LicenseStore
import app.elvetec.data.RosterStore
import app.elvetec.data.SelectionStore
import app.elvetec.ui.AdminScreen
import app.elvetec.ui.GlassTabs
import app.elvetec.ui.LiveScreen
import app.elvetec.ui.MembersScreen
import app.elvetec.ui.RecordingsScreen
import app.elvetec.ui.SettingsScreen
import app.elvetec.ui.Skin
import app.elvetec.ui.recordingsIcon
import kotlinx.coroutines.delay

/**
 * Owns all screen-level state and must be called inside a Box, since it is declared on BoxScope;
 * screens get values as parameters and report changes through the callbacks wired below.
 */
@Composable
private fun BoxScope.GlassBackgroundContent() {
        val context = LocalContext.current
        // Each store is created once via remember, so recompositions reuse the same instance
        // instead of building a new one.
        val selectionStore = remember { SelectionStore(context) }
        // Starts from the stored selection; later edits replace this state and are saved, and it
        // is reread from the store whenever a license sync or snapshot refresh returns true.
        val activeSelection = remember { mutableStateOf(selectionStore.load()) }
        // Exists only to key the roster remember below; incrementing it from the Members, Settings
        // or Admin callbacks forces a fresh load from the roster store.
        val rosterVersion = remember { mutableStateOf(0) }
        val rosterStore = remember { RosterStore(context) }
        // Recomputed only when rosterVersion changes, for example from 2 to 3 after an import;
        // otherwise the same loaded roster is reused across recompositions.
        val roster = remember(rosterVersion.value) { rosterStore.load() }
        // Saveable, so the chosen tab survives rotation and process recreation; 0 is the members
        // tab and 4 the Admin tab.
        val selectedTabIndex = rememberSaveable { mutableStateOf(0) }
        // Written by Live when navigating to a room and by Recordings with a video's URI string,
        // and read by Live as notifyTargetId; null means nothing is open, which also drives the
        // back handler.
        val selectedRoomUrl = rememberSaveable {
                mutableStateOf<String?>(null)
        }
        // Set by the recordings player callback; while true the tab bar is not drawn.
        val recordingPlaying = remember { mutableStateOf(false) }
        val licenseStore = remember { LicenseStore(context) }
        // Read once here; the polling loop and the Settings license callback are what keep it
        // current afterwards.
        val tier = remember { mutableStateOf(licenseStore.tierNow()) }

        // Runs once on entry to align the stored selection with the current license key and tier,
        // reloading the selection only when the store reports a change.
        LaunchedEffect(Unit) {
                if (
                        selectionStore.syncLicense(licenseStore.key, tier.value)
                ) {
                        activeSelection.value = selectionStore.load()
                }
        }

        // Keyed on the roster, so it reruns whenever a newly loaded roster is not equal to the
        // previous one; a true result means the stored selection changed and must be reread.
        LaunchedEffect(roster) {
                if (
                        selectionStore.refreshSnapshot(
                                roster,
                        )
                ) {
                        activeSelection.value = selectionStore.load()
                }
        }

        // Polls the tier every 15 seconds; the coroutine is cancelled at delay when this content
        // leaves composition, which ends the otherwise endless loop.
        LaunchedEffect(Unit) {
                while (true) {
                        val nowTier = licenseStore.tierNow()
                        // Syncing only on a real change means an unchanged tier costs just one
                        // tierNow call per tick.
                        if (nowTier != tier.value) {
                                tier.value = nowTier
                                if (
                                        selectionStore.syncLicense(
                                                licenseStore.key,
                                                nowTier,
                                        )
                                ) {
                                        activeSelection.value =
                                                selectionStore.load()
                                }
                        }
                        delay(15_000)
                }
        }

        val pendingMessages = remember {
                mutableStateOf(licenseStore.pendingMessages())
        }
        // Rereads pending messages every 10 seconds, so messages that become pending while the
        // screen is open show up without any user action.
        LaunchedEffect(Unit) {
                while (true) {
                        pendingMessages.value =
                                licenseStore.pendingMessages()
                        delay(10_000)
                }
        }
        // Only the first pending message is shown; dismissing it, by tapping outside or pressing
        // the button, removes it by id and rereads the list, so the next one, if any, appears in
        // its place.
        pendingMessages.value.firstOrNull()?.let { message ->
                AlertDialog(
                        onDismissRequest = {
                                licenseStore.dismissMessage(message.id)
                                pendingMessages.value =
                                        licenseStore.pendingMessages()
                        },
                        confirmButton = {
                                TextButton(onClick = {
                                        licenseStore.dismissMessage(
                                                message.id,
                                        )
                                        pendingMessages.value =
                                                licenseStore
                                                        .pendingMessages()
                                }) { Text("Mengerti") }
                        },
                        title = {
                                Text(
                                        "Daspro",
                                        style = MaterialTheme
                                                .typography
                                                .titleLarge,
                                )
                        },
                        text = {
                                Box(
                                        Modifier
                                                .heightIn(max = 320.dp)
                                                .verticalScroll(
                                                        rememberScrollState(),
                                                ),
                                ) {
                                        // The Box around this text caps the body at 320 dp and
                                        // scrolls it, so a long message stays readable inside the
                                        // dialog.
                                        Text(
                                                message.bodyText(),
                                                style = MaterialTheme
                                                        .typography
                                                        .bodyLarge,
                                        )
                                }
                        },
                )
        }

        // Android 13+ wajib izin notifikasi runtime supaya notifikasi sistem
        // muncul.
        val notifPermLauncher =
                rememberLauncherForActivityResult(
                        ActivityResultContracts.RequestPermission()
                ) {}
        // Runs once per entry into composition; the empty result callback means the user's answer
        // is not acted on here, and below Android 13 nothing is requested.
        LaunchedEffect(Unit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifPermLauncher.launch(
                                Manifest.permission.POST_NOTIFICATIONS,
                        )
                }
        }

        // Tandai apakah tab Live (indeks 1) sedang aktif.
        LaunchedEffect(Unit) {
                // snapshotFlow emits the current tab at start and then on each change, so LogBus
                // is told true while index 1 is selected and false otherwise.
                snapshotFlow { selectedTabIndex.value }.collect { tab ->
                        LogBus.setLiveTabActive(
                                tab == 1
                        )
                }
        }

        // Hands LogBus the context once, when this content first composes.
        LaunchedEffect(Unit) { LogBus.attachContext(context) }

        // Tab dari intent notifikasi (openTab), saat diluncurkan maupun lewat onNewIntent.
        LaunchedEffect(Unit) {
                // Applies a tab requested from outside this composable, then resets it to null
                // below.
                snapshotFlow { MainActivity.openTab.value }.collect { tab ->
                        if (tab != null) {
                                selectedTabIndex.value = tab
                                // Resetting to null consumes the request, so a later request for
                                // the same tab is a new value and gets applied again.
                                MainActivity.openTab.value = null
                        }
                }
        }

        // Tab Admin hanya muncul bila tier boleh mengakses admin.
        val tabs =
                buildList {
                        // Labels follow the index order used by the when below: 0 members, 1 live,
                        // 2 recordings, 3 settings, 4 admin.
                        add("Akun")
                        add("Live")
                        add("Rekaman")
                        add("Setelan")
                        // Without admin access the list holds four labels, so the tab bar offers
                        // no index 4.
                        if (LicensePolicy.canAccessAdmin(tier.value))
                                add("Admin")
                }
        val tabIcons =
                buildList {
                        add(Icons.Filled.Person)
                        add(Icons.Filled.PlayArrow)
                        add(recordingsIcon)
                        add(Icons.Filled.Settings)
                        add(Icons.Filled.Lock)
                }
        // Enabled only when there is something to unwind; on tab 0 with nothing open, the press
        // goes to the default back handling.
        BackHandler(
                enabled =
                        selectedRoomUrl.value != null ||
                                selectedTabIndex.value != 0,
        ) {
                // Order matters: an open room or video is closed first while staying on its tab,
                // and only a second press returns to tab 0.
                when {
                        selectedRoomUrl.value != null ->
                                selectedRoomUrl.value = null
                        selectedTabIndex.value != 0 ->
                                selectedTabIndex.value = 0
                }
        }

        Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
        ) {
                // Weight 1f gives the screen all height left after the tab bar, which keeps the
                // bar at the bottom.
                Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                ) {
                        // Any index above 3 falls through to the else branch, the Admin screen.
                        when (selectedTabIndex.value) {
                                0 -> MembersScreen(
                                        roster = roster,
                                        sel =
                                                activeSelection.value,
                                        tier = tier.value,
                                        onChange = {
                                                activeSelection.value = it
                                                selectionStore.save(it)
                                        },
                                        onDone = {
                                                rosterVersion.value += 1
                                        },
                                )
                                // Leaving a room only clears the URL and keeps the Live tab, while
                                // opening settings jumps straight to index 3.
                                1 -> LiveScreen(
                                        roster = roster,
                                        notifyTargetId = selectedRoomUrl.value,
                                        activeSelection =
                                                activeSelection.value,
                                        tier = tier.value,
                                        onSelectionChange = {
                                                activeSelection.value = it
                                                selectionStore.save(it)
                                        },
                                        onNavigateToRoom = { url ->
                                                selectedRoomUrl.value = url
                                        },
                                        onLeaveRoom = {
                                                selectedRoomUrl.value = null
                                        },
                                        onOpenSettings = {
                                                selectedTabIndex.value = 3
                                        },
                                )
                                // Opening a video reuses selectedRoomUrl, so a back press closes
                                // the video before leaving the tab.
                                2 -> RecordingsScreen(
                                        onOpenVideo = { uri ->
                                                selectedRoomUrl.value =
                                                        uri.toString()
                                        },
                                        onPlayerActive = { recordingPlaying.value = it },
                                        roster = roster,
                                )
                                // The license callback rereads the tier, syncs it into the
                                // selection store and reloads the selection whatever the sync
                                // returns.
                                3 -> SettingsScreen(
                                        activeSelection =
                                                activeSelection.value,
                                        roster = roster,
                                        tier = tier.value,
                                        onLicenseChanged = {
                                                tier.value =
                                                        licenseStore.tierNow()
                                                selectionStore
                                                        .syncLicense(
                                                                licenseStore
                                                                        .key,
                                                                tier.value,
                                                        )
                                                activeSelection.value =
                                                        selectionStore
                                                                .load()
                                                if (
                                                        selectedTabIndex
                                                                .value > 3
                                                ) {
                                                        // An index above 3 points at the Admin position,
                                                        // which may be gone after a tier change, so the view
                                                        // falls back to tab 0.
                                                        selectedTabIndex
                                                                .value = 0
                                                }
                                        },
                                        onRosterImported = {
                                                rosterVersion.value += 1
                                        },
                                        onSelectionChange = {
                                                activeSelection.value = it
                                                selectionStore.save(it)
                                        },
                                )
                                else -> AdminScreen(
                                        sel =
                                                activeSelection.value,
                                        onChange = {
                                                activeSelection.value = it
                                                selectionStore.save(it)
                                        },
                                        onRosterChanged = {
                                                rosterVersion.value += 1
                                        },
                                        onLocked = {
                                                selectedTabIndex.value = 0
                                        },
                                )
                        }
                }

                // Di luar Box berbobot; disembunyikan saat pemutar rekaman aktif.
                if (!recordingPlaying.value) {
                        // Labels, icons and the selected index come from the state above, and a
                        // tap simply writes the new index.
                        GlassTabs(
                                labels = tabs,
                                icons = tabIcons,
                                selectedIndex = selectedTabIndex.value,
                                onSelected = { selectedTabIndex.value = it },
                        )
                }
        }
}

/** Latar kaca gelap penuh layar; isinya GlassBackgroundContent. */
@Composable
fun MainRecordScreen() {
        // background comes before systemBarsPadding, so the dark fill covers the whole screen,
        // including behind the system bars, while the content is inset from them.
        Box(Modifier.fillMaxSize().background(Skin.Bg).systemBarsPadding()) {
                // Must be called inside this Box because it is an extension on BoxScope.
                GlassBackgroundContent()
        }
}
