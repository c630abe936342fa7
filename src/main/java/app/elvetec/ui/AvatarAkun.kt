package app.elvetec.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.elvetec.data.Avatars
import app.elvetec.data.Member
import app.elvetec.net.AvatarUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Akun punya sampai dua sumber avatar (idn, showroom). Semua yang sudah terunduh
// digilir tiap GILIR_MS; kalau belum ada gambar, tampil huruf pertama nama.
private const val GILIR_MS = 3_500L

@Composable
fun AvatarAkun(
    nama: String, idnUser: String, showroomKey: String,
    ukuran: Dp, modifier: Modifier = Modifier, accent: Boolean = false,
) {
    val konteks = LocalContext.current
    // 0, 1 atau 2 sumber apa saja yang akunnya punya.
    val sumber = remember(nama, idnUser, showroomKey) {
        // The list order, idn then showroom, is also the rotation order.
        buildList {
            // An sr_/tt_ key is made up for a member without IDN, so it has no IDN photo.
            if (idnUser.isNotBlank() && !idnUser.startsWith("sr_") && !idnUser.startsWith("tt_")) add("idn" to idnUser)
            if (showroomKey.isNotBlank()) add("showroom" to showroomKey)
        }
    }
    // Semua asset yang SUDAH terunduh, bukan cuma yang kebetulan pertama selesai -
    // kalau ada dua, keduanya digilir.
    var daftar by remember(nama) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    var indeks by remember(nama) { mutableIntStateOf(0) }

    LaunchedEffect(nama, sumber) {
        if (sumber.isEmpty()) return@LaunchedEffect
        // Cache dulu dari disk - kalau sudah lengkap, tidak perlu unduh sama sekali.
        val cache = withContext(Dispatchers.IO) {
            sumber.mapNotNull { (asal, key) ->
                Avatars.baca(konteks, asal, key)
            }
        }
        // Cached images show up right away, before any download starts.
        if (cache.isNotEmpty()) daftar = cache.map { it.asImageBitmap() }
        // Belum lengkap? Ambil sisanya lewat Avatars.batasi supaya unduhan dibatasi.
        if (cache.size < sumber.size) {
            withContext(Dispatchers.IO) {
                Avatars.batasi {
                    for ((asal, key) in sumber) {
                        // Checks the disk again, so a source that is already stored is not
                        // downloaded a second time.
                        if (Avatars.baca(konteks, asal, key) != null) continue
                        val asset = when (asal) {
                            "idn" -> AvatarUrls().idn(key)
                            else  -> AvatarUrls().showroom(key)
                        } ?: continue
                        // A failed download only skips this source; the remaining sources are
                        // still tried and the initial letter stays as the fallback.
                        runCatching { Avatars.unduh(konteks, asal, key, asset.url, asset.potongKanan) }
                    }
                }
            }
            // Ambil ulang dari disk - sumber mungkin lebih dari satu.
            val lengkap = withContext(Dispatchers.IO) {
                sumber.mapNotNull { (asal, key) -> Avatars.baca(konteks, asal, key) }
            }
            // If nothing could be read, the earlier list, or the initial letter, is kept.
            if (lengkap.isNotEmpty()) daftar = lengkap.map { it.asImageBitmap() }
        }
    }

    // Putar bergantian kalau ada dua gambar atau lebih.
    val jumlah = daftar.size
    // Keyed on the count, so the rotation restarts whenever the number of images changes; with
    // fewer than two there is nothing to rotate.
    LaunchedEffect(jumlah) {
        if (jumlah < 2) return@LaunchedEffect
        // Giliran dimulai SETELAH asset pertama terlihat - bukan langsung.
        delay(GILIR_MS)
        while (true) {
            // Wraps around the count, so with two images the index goes 0, 1, 0, 1.
            indeks = (indeks + 1) % jumlah
            delay(GILIR_MS)
        }
    }

    Box(
        modifier
            .size(ukuran)
            .clip(CircleShape)
            .background(if (accent) Skin.AccentSoft else Skin.HairStrong)
            .then(if (accent) Modifier.border(1.5.dp, Skin.Accent, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (daftar.isEmpty()) {
            // An empty name gives an empty label.
            Text(
                nama.take(1).uppercase(),
                color = if (accent) Skin.Accent else Skin.Muted,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            // The index is clamped because the list can be replaced by a shorter one while the
            // index still points past its end; the list is never empty here, so lastIndex is at
            // least 0.
            val i = indeks.coerceIn(0, daftar.lastIndex)
            // Crossfade, bukan lompatan.
            AnimatedContent(
                targetState = i, label = "avatar",
                transitionSpec = { fadeIn(tween(650)) togetherWith fadeOut(tween(650)) },
            ) { idx ->
                Image(
                    bitmap = daftar[idx], contentDescription = nama,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

// Versi yang mengambil nama dan sumber avatar langsung dari Member.
@Composable
fun AvatarAkun(
    m: Member, ukuran: Dp,
    modifier: Modifier = Modifier, accent: Boolean = false,
) = AvatarAkun(m.name, m.idnUser, m.showroomKey, ukuran, modifier, accent)
