package app.elvetec.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.elvetec.net.AvatarWorker
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Cache FOTO PROFIL (avatar) di storage internal (cacheDir/avatars, tidak masuk Galeri).
 *
 * Yang disimpan = gambar SUDAH dipotong persegi (JPEG kecil),
 * jadi tampil langsung tanpa crop ulang.
 */
object Avatars {

  /** Ukuran simpan (px). */
  private const val SISI = 256
  private const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36"

  /** Batas unduhan AVATAR berbarengan (4 slot). */
  private val izin = Semaphore(4)

  /** Bungkus unduhan dengan batas bersamaan ([izin] = maks 4). */
  suspend fun <T> batasi(blok: suspend () -> T): T = izin.withPermit { blok() }

  /**
   * mkdirs on every call so the folder reappears after the system clears cacheDir.
   */
  private fun folder(context: Context): File =
    File(context.cacheDir, "avatars").apply { mkdirs() }

  /** Nama file: `platform_akun` di-lowercase, karakter aneh diganti `_`. */
  private fun kunci(platform: String, akun: String): String =
    "${platform}_${akun}".lowercase().replace(Regex("[^a-z0-9_.-]"), "_")

  private fun berkas(context: Context, platform: String, akun: String): File =
    File(folder(context), "${kunci(platform, akun)}.jpg")

  /** Sudah ada di disk? (tak dekode, cuma cek file) */
  fun ada(context: Context, platform: String, akun: String): Boolean =
    berkas(context, platform, akun).let { it.exists() && it.length() > 512 }

  /** Baca dari disk, null kalau belum ada/rusak. */
  fun baca(context: Context, platform: String, akun: String): Bitmap? {
    val f = berkas(context, platform, akun)
    if (!f.exists() || f.length() < 512) return null
    return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
  }

  /**
   * Unduh [url] → potong persegi → simpan. [potongKanan] = true mengambil
   * persegi dari sisi kanan gambar, selain itu dari tengah.
   * True kalau tersimpan. Kalau sudah ada, langsung true tanpa unduh ulang.
   */
  suspend fun unduh(
    context: Context, platform: String, akun: String, url: String, potongKanan: Boolean = false
  ): Boolean = withContext(Dispatchers.IO) {
    if (url.isBlank()) return@withContext false
    val f = berkas(context, platform, akun)
    // A file over 512 bytes counts as already cached, so it is never re-downloaded or refreshed
    // here.
    if (f.exists() && f.length() > 512) return@withContext true
    runCatching {
      // Ambil bytes: coba langsung, fallback ke AvatarWorker.
      val bytes = ambilBytes(url)
      // Also catches the empty array returned when both download paths fail.
      if (bytes.size < 512) return@withContext false
      val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext false
      // potongKanan → patokan baca DARI KANAN; selain itu potong tengah.
      val potong = if (potongKanan) potongKananPersegi(src) else potongTengahPersegi(src)
      val akhir = Bitmap.createScaledBitmap(potong, SISI, SISI, true)
      FileOutputStream(f).use { akhir.compress(Bitmap.CompressFormat.JPEG, 88, it) }
      // createScaledBitmap can hand back its input when the size already matches, so recycle only
      // a distinct bitmap.
      if (akhir != potong) akhir.recycle()
      if (potong != src) potong.recycle()
      true
    }.getOrElse { false }
  }

  /** Potong persegi diambil dari tengah (pakai sebagian lebih kecil, area tengah). */
  private fun potongTengahPersegi(src: Bitmap): Bitmap {
    // Example: 400x300 gives sisi 300, x 50, y 0.
    val sisi = minOf(src.width, src.height)
    val x = (src.width - sisi) / 2
    val y = (src.height - sisi) / 2
    // A square source comes back as the same object, which is why the caller checks before
    // recycling.
    if (src.width == src.height) return src
    return Bitmap.createBitmap(src, x, y, sisi, sisi)
  }

  /**
   * Potong persegi diambil dari KANAN: sisi = ~62% lebar (dibatasi tinggi),
   * ditempel ke tepi kanan dan di tengah secara vertikal.
   */
  private fun potongKananPersegi(src: Bitmap): Bitmap {
    // Example: 1000x400 gives sisi = min(400, 620) = 400, x = 600, y = 0; 300x1000 gives sisi =
    // 186, x = 114, y = 407.
    val sisi = minOf(src.height, (src.width * 0.62f).toInt())
    val x = src.width - sisi                // → area kanan
    val y = (src.height - sisi) / 2
    return Bitmap.createBitmap(src, x, y, sisi, sisi)
  }

  /** Ambil bytes gambar: unduh langsung dulu, kalau gagal pakai [AvatarWorker];
   *  kalau keduanya gagal, array kosong. */
  private fun ambilBytes(url: String): ByteArray {
    // Langsung.
    runCatching { unduhLangsung(url) }.getOrNull()?.let { return it }
    // Gagal langsung → AvatarWorker.
    return runCatching { AvatarWorker().unduhGambar(url) }.getOrNull() ?: ByteArray(0)
  }

  private fun unduhLangsung(url: String): ByteArray {
    val conn = URL(url).openConnection()
    conn.setRequestProperty("User-Agent", USER_AGENT)
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    return conn.getInputStream().use { it.readBytes() }
  }

  /**
   * Hapus cache avatar milik akun-akun yang TIDAK ADA di [kunciHidup]
   * (set nama file tanpa ekstensi, "platform_akun", yang masih aktif).
   */
  suspend fun bersihkan(context: Context, kunciHidup: Set<String>) =
    withContext(Dispatchers.IO) {
      // Names are compared after dropping only the last extension, so entries in kunciHidup must
      // already be in kunci form (lowercased, odd characters replaced); any other spelling gets
      // its file deleted.
      folder(context).listFiles()?.forEach { f ->
        if (f.name.substringBeforeLast('.') !in kunciHidup) runCatching { f.delete() }
      }
    }
}
