/*
 * Plays a single URL in one ExoPlayer under custom Compose controls, with optional SRT subtitles,
 * a fullscreen mode and an actions card below the video. The player is created once. A url-keyed
 * effect loads the media and attaches a listener that writes play state, error and aspect ratio
 * into Compose state. A polling loop copies position and duration into state every 400 ms, and the
 * position picks the active subtitle cue. The slider shows a local fraction while being dragged
 * and seeks only when the drag finishes. The fullscreen flag drives the system bars, the back
 * handler and which layout is drawn.
 */
package app.elvetec.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.elvetec.subtitle.SrtParser
import app.elvetec.subtitle.SubtitleRunner
import java.io.File
import kotlinx.coroutines.delay

/**
 * subtitleName is a media file name whose extension is swapped for ".srt" to find the cue file.
 * onDelete and deleteLabel are handed unchanged to the actions card.
 */
@Composable
fun PlayerScreen(
    url: String,
    judul: String,
    meta: String,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onDelete: (() -> Unit)? = null,
    deleteLabel: String = "Hapus rekaman",
    onFullscreenChange: (Boolean) -> Unit = {},
    subtitleName: String = ""
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Remembered without a key, so the same player serves every url this screen is given. It is
    // released only by the Unit-keyed effect below.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Starts as true so the centred play button stays hidden until the listener reports the real
    // state.
    var isPlaying by remember { mutableStateOf(true) }
    // Width over height, kept at 16:9 until the first video size callback arrives.
    var aspect by remember { mutableStateOf(16f / 9f) }
    // Position and duration are in milliseconds and are written only by the polling loop.
    var posisi by remember { mutableStateOf(0L) }
    var durasi by remember { mutableStateOf(0L) }
    // Holds the player's error code name. When set, it takes the place of the meta line in the
    // details section.
    var error by remember { mutableStateOf<String?>(null) }
    // While isSeeking is true, the slider and time label show seekFraction, and the polling loop
    // leaves posisi alone so the thumb does not jump back during a drag.
    var isSeeking by remember { mutableStateOf(false) }
    var seekFraction by remember { mutableStateOf(0f) }
    var fullscreen by remember { mutableStateOf(false) }
    var subtitleOn by remember { mutableStateOf(true) }
    var showSubtitleMenu by remember { mutableStateOf(false) }
    // Shared by the full-area tap target so that it can be clickable with no ripple.
    val interaction = remember { MutableInteractionSource() }

    // Runs again on each fullscreen change. It tells the caller, then hides or shows the system
    // bars, which can be swiped back in briefly. If the view's context is not an Activity, the
    // controller is null and the bars are left as they are. The empty onDispose is enough because
    // the next run sets the bars for the new value.
    DisposableEffect(fullscreen) {
        onFullscreenChange(fullscreen)
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) controller?.hide(WindowInsetsCompat.Type.systemBars())
        else controller?.show(WindowInsetsCompat.Type.systemBars())
        onDispose { }
    }
    // Keyed to Unit, so it fires only when the screen leaves composition. The caller is then told
    // fullscreen ended even if it was still on, and the player is released.
    DisposableEffect(Unit) {
        onDispose {
            onFullscreenChange(false)
            player.release()
        }
    }
    DisposableEffect(url) {
        // A new url replaces the media item on the same player. playWhenReady starts playback as
        // soon as preparing finishes.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
        player.prepare()
        player.playWhenReady = true
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlayerError(e: PlaybackException) {
                error = e.errorCodeName
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The height guard avoids dividing by zero before real dimensions are known. For
                // example, 1920x1080 gives about 1.78.
                if (videoSize.height > 0) aspect = videoSize.width.toFloat() / videoSize.height.toFloat()
            }
        }
        player.addListener(listener)
        // The listener is removed before the stop so callbacks it fires do not write into this
        // screen's state. The player itself stays for the next url.
        onDispose {
            player.removeListener(listener)
            player.stop()
        }
    }
    // Restarted when url changes and cancelled when the screen leaves composition; delay is where
    // cancellation takes effect.
    LaunchedEffect(url) {
        // Poll the playback position unless the user is dragging the slider
        while (true) {
            if (!isSeeking) {
                posisi = player.currentPosition.coerceAtLeast(0L)
                // Media3 reports an unknown duration as a negative sentinel, so clamping turns it
                // into 0, which the UI treats as unknown.
                durasi = player.duration.coerceAtLeast(0L)
            }
            delay(400)
        }
    }
    // Re-read only when subtitleName changes. "rekaman.mp4" becomes "rekaman.srt", and a name with
    // no dot keeps its whole text, so "rekaman" also becomes "rekaman.srt". A blank name gives no
    // cues, which hides both CC controls.
    val cues = remember(subtitleName) {
        if (subtitleName.isBlank()) emptyList()
        else SrtParser.baca(File(SubtitleRunner.folderSubtitle(context), "${subtitleName.substringBeforeLast('.')}.srt"))
    }
    // Recomputed whenever posisi changes, so the shown line can trail playback by up to one 400 ms
    // poll. It stays frozen during a slider drag.
    val subtitleAktif = remember(cues, posisi) { SrtParser.aktif(cues, posisi) }
    // Back only leaves fullscreen. When not fullscreen, the handler is disabled and back goes to
    // the caller's handling.
    BackHandler(enabled = fullscreen) { fullscreen = false }
    // A floor of 1 ms keeps the divisions below finite while the duration is unknown. In that case
    // any positive posisi clamps the fraction to 1.
    val safeDurasi = durasi.takeIf { it > 0L } ?: 1L
    // During a drag the time follows the thumb. For example, 0.25 of 120000 ms gives 30000, shown
    // as "00:30".
    val tampilPos = if (isSeeking) (seekFraction * safeDurasi).toLong() else posisi
    val tampilFraction = if (isSeeking) seekFraction else (posisi.toFloat() / safeDurasi.toFloat()).coerceIn(0f, 1f)
    if (showSubtitleMenu) {
        // Focusable, so outside taps and back dismiss the menu through onDismissRequest.
        Popup(alignment = Alignment.BottomCenter, onDismissRequest = { showSubtitleMenu = false }, properties = PopupProperties(focusable = true)) {
            SubtitleMenu(cues, player, posisi) { showSubtitleMenu = false }
        }
    }
    // In fullscreen the scroll is dropped so the video box's fillMaxSize gets a bounded height. A
    // vertically scrolling parent gives unbounded height.
    Column(Modifier.fillMaxSize().background(if (fullscreen) Color.Black else Skin.Bg).then(if (fullscreen) Modifier else Modifier.verticalScroll(rememberScrollState()))) {
        Box(
            Modifier.then(if (fullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(aspect.coerceIn(0.42f, 2.4f)))
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs once. PlayerView's own controller and buffering spinner are off
            // because every control is drawn in Compose on top.
            AndroidView({ ctx -> PlayerView(ctx).apply { this.player = player; useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT; setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) } }, Modifier.fillMaxSize())
            // A dark gradient behind the bottom controls keeps white text readable on bright
            // frames.
            Box(Modifier.fillMaxWidth().height(96.dp).align(Alignment.BottomCenter).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .88f)))))
            if (subtitleOn && !subtitleAktif.isNullOrBlank()) {
                // The 92 dp bottom padding lifts the caption above the time row and slider.
                Box(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 92.dp), contentAlignment = Alignment.Center) {
                    Text(text = subtitleAktif, modifier = Modifier.background(Color.Black.copy(alpha = .62f), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // This transparent layer toggles playback on any tap. Siblings declared after it sit
            // on top and take their own taps first, so it gets only taps on the bare video and
            // subtitle area.
            Box(Modifier.fillMaxSize().clickable(interactionSource = interaction, indication = null) {
                // Reads player.isPlaying directly rather than the state copy, so a tap acts on the
                // player's current state.
                if (player.isPlaying) player.pause() else player.play()
            })
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                BulatKaca(onBack) { Icon(IcoBack, null, tint = Color.White) }
                Text(judul, modifier = Modifier.weight(1f).padding(horizontal = 10.dp), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                if (cues.isNotEmpty()) {
                    BulatKaca({ showSubtitleMenu = true }) { Text("CC", color = Color.White, fontSize = 10.sp) }
                    Spacer(Modifier.width(8.dp))
                }
                BulatKaca(onShare) { Icon(IcoShare, "Bagikan", tint = Color.White) }
                Spacer(Modifier.width(8.dp))
                // Flipping the flag re-runs the fullscreen effect and switches the layout in one
                // step.
                BulatKaca({ fullscreen = !fullscreen }) { Icon(if (fullscreen) IcoKeluarPenuh else IcoPenuh, if (fullscreen) "Keluar layar penuh" else "Layar penuh") }
            }
            // Shown whenever the player is not playing, which includes paused, buffering, ended
            // and error states.
            if (!isPlaying) Box(Modifier.align(Alignment.Center).size(58.dp).clip(CircleShape).background(Color.Black.copy(alpha = .55f)).clickable { player.play() }, contentAlignment = Alignment.Center) {
                Icon(IcoPlay, "Putar", modifier = Modifier.size(26.dp))
            }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(28.dp).clickable { if (player.isPlaying) player.pause() else player.play() }, contentAlignment = Alignment.Center) {
                        Icon(if (isPlaying) IcoPause else IcoPlay, if (isPlaying) "Jeda" else "Putar", tint = Color.White, modifier = Modifier.size(15.dp))
                    }
                    Text(jam(tampilPos), color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.weight(1f))
                    // An unknown duration is held as 0 and shows as "--:--".
                    Text(jam(durasi), color = Color.White.copy(alpha = .72f), style = MaterialTheme.typography.labelMedium)
                    // This pill only shows or hides the caption overlay. The CC button in the top
                    // row opens the cue menu instead.
                    if (cues.isNotEmpty()) { Spacer(Modifier.width(8.dp)); PilCc(subtitleOn) { subtitleOn = !subtitleOn } }
                }
                // Dragging sets isSeeking so polling stops overwriting the position. The seek runs
                // once at release: a fraction of 0.5 with a 60000 ms duration seeks to 30000. With
                // an unknown duration, the 1 ms floor means the seek lands at 0 or 1 ms.
                Slider(value = tampilFraction, onValueChange = { isSeeking = true; seekFraction = it }, modifier = Modifier.fillMaxWidth().height(24.dp), onValueChangeFinished = { player.seekTo((seekFraction * safeDurasi).toLong()); isSeeking = false }, colors = SliderDefaults.colors(thumbColor = Skin.Accent, activeTrackColor = Skin.Accent, inactiveTrackColor = Color.White.copy(alpha = .28f)))
            }
        }
        // The details and actions section exists only outside fullscreen.
        if (!fullscreen) Column(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(16.dp))
            Text(judul, color = Skin.Text, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Once an error code is set, it takes the place of the meta line and its colour
            // changes.
            Text(if (error == null) "$meta · by elvetec" else "Tidak bisa diputar (${error})", color = if (error == null) Skin.Dim else Skin.Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 3.dp))
            Spacer(Modifier.height(18.dp)); SectionLabel("AKSI"); GlassCard {
                // The share callback, the optional delete callback and its label are passed to
                // GlassCardContent, and its Content is composed inside the card.
                with(GlassCardContent(onShare, onDelete, deleteLabel)) { Content() }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A 30 dp translucent black circle that makes any content a tap target.
 */
@Composable
private fun BulatKaca(onClick: () -> Unit, content: @Composable () -> Unit) { Box(Modifier.size(30.dp).clip(CircleShape).background(Color.Black.copy(alpha = .5f)).clickable(onClick = onClick), contentAlignment = Alignment.Center) { content() } }
/**
 * A row at least 50 dp tall with a trailing arrow. bahaya switches the text to the danger colour.
 */
@Composable
internal fun BarisAksi(text: String, onClick: () -> Unit, bahaya: Boolean = false) { Row(Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 50.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) { Text(text, color = if (bahaya) Skin.Danger else Skin.Text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge); Icon(Icons.Filled.KeyboardArrowRight, null, tint = Skin.Dim, modifier = Modifier.size(15.dp)) } }
/**
 * When active, the pill is accent at 0.94 alpha with dark text. When inactive, it is black at 0.42
 * alpha with dimmed white text.
 */
@Composable private fun PilCc(aktif: Boolean, onClick: () -> Unit) { Row(Modifier.height(25.dp).clip(RoundedCornerShape(8.dp)).background((if (aktif) Skin.Accent else Color.Black).copy(alpha = if (aktif) .94f else .42f)).clickable(onClick = onClick).padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically) { Text("CC", color = if (aktif) Color(0xFF1A1200) else Color.White.copy(alpha = .86f), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) } }
/**
 * Every icon here is a lazily built vector in a 24x24 viewport, made on first use and then reused.
 * This one is a left-pointing chevron.
 */
internal val IcoBack: ImageVector by lazy { ImageVector.Builder("Back", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 2.1f, pathBuilder = { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }) }.build() }
/**
 * An upward arrow shaft, its arrowhead, and an open tray beneath it.
 */
internal val IcoShare: ImageVector by lazy { ImageVector.Builder("Share", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(12f, 15f); lineTo(12f, 3f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(8f, 7f); lineTo(12f, 3f); lineTo(16f, 7f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(4f, 14f); lineTo(4f, 19.5f); lineTo(20f, 19.5f); lineTo(20f, 14f) }) }.build() }
/**
 * Four cubic curves form a circle of radius 6.5 around (11, 11), plus a diagonal stroke out to the
 * lower right.
 */
internal val IcoCari: ImageVector by lazy { ImageVector.Builder("Cari", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(11f, 4.5f); curveTo(7.4f, 4.5f, 4.5f, 7.4f, 4.5f, 11f); curveTo(4.5f, 14.6f, 7.4f, 17.5f, 11f, 17.5f); curveTo(14.6f, 17.5f, 17.5f, 14.6f, 17.5f, 11f); curveTo(17.5f, 7.4f, 14.6f, 4.5f, 11f, 4.5f); close() }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(15.6f, 15.6f); lineTo(20f, 20f) }) }.build() }
/**
 * A filled triangle pointing right.
 */
private val IcoPlay: ImageVector by lazy { ImageVector.Builder("Play", 24.dp, 24.dp, 24f, 24f).apply { path(fill = SolidColor(Color.White), pathBuilder = { moveTo(8f, 5.2f); lineTo(19f, 12f); lineTo(8f, 18.8f); close() }) }.build() }
/**
 * Two filled bars, each 4 units wide, with a 3-unit gap between them.
 */
private val IcoPause: ImageVector by lazy { ImageVector.Builder("Pause", 24.dp, 24.dp, 24f, 24f).apply { path(fill = SolidColor(Color.White), pathBuilder = { moveTo(6.5f, 5f); lineTo(10.5f, 5f); lineTo(10.5f, 19f); lineTo(6.5f, 19f); close() }); path(fill = SolidColor(Color.White), pathBuilder = { moveTo(13.5f, 5f); lineTo(17.5f, 5f); lineTo(17.5f, 19f); lineTo(13.5f, 19f); close() }) }.build() }
/**
 * Four corner brackets whose corners sit at the outer corners of the viewport.
 */
private val IcoPenuh: ImageVector by lazy { ImageVector.Builder("Fullscreen", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(4f, 9f); lineTo(4f, 4f); lineTo(9f, 4f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(15f, 4f); lineTo(20f, 4f); lineTo(20f, 9f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(20f, 15f); lineTo(20f, 20f); lineTo(15f, 20f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(9f, 20f); lineTo(4f, 20f); lineTo(4f, 15f) }) }.build() }
/**
 * The same four brackets turned around, with their corners pointing in toward the centre.
 */
private val IcoKeluarPenuh: ImageVector by lazy { ImageVector.Builder("FullscreenExit", 24.dp, 24.dp, 24f, 24f).apply { path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(9f, 4f); lineTo(9f, 9f); lineTo(4f, 9f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(15f, 4f); lineTo(15f, 9f); lineTo(20f, 9f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(20f, 15f); lineTo(15f, 15f); lineTo(15f, 20f) }); path(stroke = SolidColor(Color.White), strokeLineWidth = 1.9f, pathBuilder = { moveTo(4f, 15f); lineTo(9f, 15f); lineTo(9f, 20f) }) }.build() }
/**
 * Zero or negative input means unknown and gives "--:--". Hours appear only when non-zero: 3725000
 * ms gives s=3725, h=1, m=2, d=5, so "1:02:05". 65000 ms gives "01:05".
 */
private fun jam(ms: Long): String {
    if (ms <= 0L) return "--:--"
    val s = ms / 1000
    val h = s / 3600
    val m = s % 3600 / 60
    val d = s % 60
    return if (h > 0) String.format("%d:%02d:%02d", h, m, d) else String.format("%02d:%02d", m, d)
}
