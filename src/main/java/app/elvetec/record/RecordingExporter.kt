package app.elvetec.record

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Mengeluarkan rekaman ke galeri — publish ke MediaStore supaya muncul di app
 * Galeri/Files.
 *
 * Jalur normal: rekaman mentah → `.mp4` lewat [FfmpegRemux]. Kalau FFmpeg gagal,
 * [TsRemuxer] (muxer buatan sendiri) yang mencoba.
 */
class RecordingExporter(private val context: Context) {

	private val TAG = "ElvetecExport"

	/**
	 * Publish [raw] (rekaman mentah) ke galeri sebagai MP4. File mentah dan hasil
	 * remux dihapus setelah publish berhasil. Kembalikan Uri publish, atau null
	 * kalau rekaman terlalu kecil, remux gagal, atau publish gagal.
	 * [member]/[platform] dipakai untuk deskripsi video di galeri.
	 */
	suspend fun export(raw: File, member: String, platform: String): Uri? {
		// File di bawah 4 KB dianggap kosong → dibuang.
		if (!raw.exists() || raw.length() < 4096) {
			raw.delete()
			return null
		}

		// mp4 kecil yang punya pasangan .ts bernama sama → pakai .ts-nya, mp4-nya dibuang.
		var input = if (raw.extension.equals("mp4", ignoreCase = true) &&
				raw.length() < 100_000L && File(raw.parentFile, raw.nameWithoutExtension + ".ts").exists()) {
			raw.delete()
			File(raw.parentFile, raw.nameWithoutExtension + ".ts")
		} else {
			raw
		}
		// Samakan ekstensi dengan isi file sebenarnya sebelum remux.
		input = fixExtension(input)

		val tmp = remux(input)
		if (tmp == null) {
			Log.e(TAG, "remux gagal: ${input.name} (${input.length()} bytes)")
			return null
		}

		val publishedUri = publish(tmp, tmp.name, StreamAttribution.videoDescription(platform, member))
		// On publish failure the remuxed file and the input stay on disk.
		if (publishedUri == null) return null
		// Gagal membuat thumbnail tidak membatalkan publish.
		runCatching { Thumbnails.buatDariFile(context, tmp, tmp.name) }
		tmp.delete()
		input.delete()
		// File mentah awal ikut dibersihkan bila berbeda dari input yang diproses.
		if (input != raw) raw.delete()
		return publishedUri
	}

	/**
	 * Ganti ekstensi [raw] dengan format container sebenarnya bila berbeda,
	 * membaca isi file-nya (bukan nama).
	 * Kembalikan file ter-rename, atau file asli bila sudah benar / rename gagal.
	 */
	private fun fixExtension(raw: File): File {
		val format = sniff(raw)
		// The comparison ignores case, so "TS" is left unrenamed.
		if (raw.extension.equals(format, ignoreCase = true)) return raw
		val target = File(raw.parentFile, "${raw.nameWithoutExtension}.$format")
		if (target.exists()) target.delete() // hindari pakai sisa run sebelumnya
		// A failed or throwing rename keeps the original file.
		return if (runCatching { raw.renameTo(target) }.getOrDefault(false)) target else raw
	}

	// Tebak format dari byte pertama (magic bytes): 0x47 = sync byte TS, selain itu mp4.
	private fun sniff(f: File): String = runCatching {
		FileInputStream(f).use { s ->
			val h = ByteArray(192)
			val r = s.read(h)
			when {
				// Fewer than 9 bytes read, or any read error, falls back to "mp4".
				r > 8 && h[0] == 0x47.toByte() -> "ts"
				else -> "mp4"
			}
		}
	}.getOrDefault("mp4")

	/**
	 * Gabung beberapa bagian jadi SATU file. Bagian-bagian di-remux + concat,
	 * dengan re-encode sebagai cadangan. Publish hasilnya, hapus bagian-bagiannya.
	 * Kembalikan Uri hasil gabung, atau null kalau gagal.
	 */
	suspend fun exportMerged(files: List<File>, member: String, platform: String): Uri? {
		// 1) Periksa tiap bagian: harus ada, > 4 KB, dan (bila bisa diukur) berdurasi.
		val layakCoba = mutableListOf<File>()
		var rusak = 0
		val bisaUkurDurasi = FfmpegRemux.bisaUkurDurasi()
		for (f in files) {
			val cukup = f.exists() && f.length() > 4096
			if (!cukup) { rusak++; Log.w(TAG, "bagian rusak (kosong/hilang): ${f.name}"); continue }
			// When durations cannot be measured, only the existence and size check applies.
			val aman = !bisaUkurDurasi || FfmpegRemux.durationMsOrNull(f).let { it != null && it > 0 }
			if (aman) layakCoba += f else { rusak++; Log.w(TAG, "bagian rusak (tidak terbaca): ${f.name}") }
		}
		// 2) Kalau ada satu saja bagian rusak → batalkan, semua file mentah dipertahankan.
		if (rusak > 0) {
			Log.e(TAG, "gabung dibatalkan: $rusak dari ${files.size} bagian rusak — file mentah dipertahankan")
			return null
		}
		// Urut nama file = urut waktu mulai (nomor _partN sebagai angka).
		val layak = layakCoba.sortedWith(RecordingStore.partOrder)
		if (layak.isEmpty()) { Log.e(TAG, "tidak ada bagian yang bisa digabung untuk $member"); return null }
		// A single part goes through export, which deletes it only after a successful publish.
		if (layak.size == 1) return export(layak.first(), member, platform)

		// Takes the text after the last '_' in the first part's name, e.g. "a_b_003" gives "003";
		// with no '_' it uses "gabung".
		val part = layak.first().nameWithoutExtension.substringAfterLast('_', "gabung")
		val merged = File(layak.first().parentFile, "${member}_${platform}_$part-gabung.mp4")
		// Removes output left by an earlier run so neither remuxer nor Transformer starts from a
		// stale file.
		if (merged.exists()) merged.delete()
		val total = layak.sumOf { it.length() }
		Log.d(TAG, "gabung ${layak.size} file $member ($total bytes)")
		// Durasi harapan = jumlah durasi semua bagian.
		val durasiGabungan = layak.sumOf { FfmpegRemux.durationMs(it) }
		// Jalur utama: remux + concat tanpa re-encode (FFmpeg, cadangan TsRemuxer).
		var outFile: File? = withContext(Dispatchers.IO) {
			FfmpegRemux.remuxMany(layak, merged).takeIf { it != null }
				?: TsRemuxer.remuxMany(layak, merged)
		}
		// The short output is deleted and its path is reused by reencode.
		if (outFile != null && terlaluPendek(outFile, durasiGabungan)) {
			Log.w(TAG, "hasil transmux terlalu pendek — coba re-encode")
			outFile.delete(); outFile = null
		}
		// Cadangan: re-encode lewat Transformer, hanya kalau jalur utama gagal.
		if (outFile == null) {
			outFile = reencode(layak, merged)
			if (outFile != null && terlaluPendek(outFile, durasiGabungan)) {
				Log.e(TAG, "re-encode juga terlalu pendek — asli DIPERTAHANKAN")
				outFile.delete(); outFile = null
			}
		}
		if (outFile == null) {
			merged.delete()
			Log.e(TAG, "gabung gagal total — ${layak.size} bagian mentah dipertahankan")
			return null
		}

		val publishedUri = publish(outFile, outFile.name, StreamAttribution.videoDescription(platform, member))
		// On publish failure only the merged output is removed; the parts stay.
		if (publishedUri == null) { outFile.delete(); return null }
		// Gagal membuat thumbnail tidak membatalkan publish.
		runCatching { Thumbnails.buatDariFile(context, outFile, outFile.name) }
		outFile.delete()
		// Bagian-bagian sudah digantikan file gabung → hapus, juga nama yang diberikan fixExtension saat re-encode.
		for (f in layak) for (g in listOf(f, File(f.parentFile, "${f.nameWithoutExtension}.ts"), File(f.parentFile, "${f.nameWithoutExtension}.mp4"))) g.delete()
		return publishedUri
	}

	/**
	 * Hasil gabung dianggap terlalu pendek bila durasinya di bawah [MIN_RATIO]
	 * dari [harapan]. Durasi yang tak terukur (≤ 0) tidak dianggap pendek.
	 */
	private fun terlaluPendek(hasil: File, harapan: Long): Boolean {
		// Unmeasurable expected or actual durations skip the check, so the result is accepted.
		if (harapan <= 0) return false
		val got = FfmpegRemux.durationMs(hasil)
		if (got <= 0) return false
		// Example: parts of 60000 ms and 60000 ms give an expected 120000 ms and a threshold of
		// 96000 ms, so a 90000 ms result is too short.
		return got < harapan * MIN_RATIO
	}

	/**
	 * Re-encode [parts] jadi SATU video pakai media3 Transformer (callback). Hasil
	 * ke [out]. Kembalikan File bila sukses. LAMBAT + lossy — HANYA fallback.
	 */
	private suspend fun reencode(parts: List<File>, out: File): File? {
		if (out.exists()) out.delete()
		// Transformer must be built, started and called back on one looper thread: the main one.
		return withContext(Dispatchers.Main) {
			val items = parts.map {
				EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(fixExtension(it)))).build()
			}
			val composition = Composition.Builder(EditedMediaItemSequence.withAudioAndVideoFrom(items)).build()
			// Output: video H.264, audio AAC.
			val transformer = Transformer.Builder(context)
				.setVideoMimeType(androidx.media3.common.MimeTypes.VIDEO_H264)
				.setAudioMimeType(androidx.media3.common.MimeTypes.AUDIO_AAC)
				.build()
			suspendCancellableCoroutine { cont ->
				// A cancelled export stops the transformer too, on the main thread where it runs.
				cont.invokeOnCancellation { Handler(Looper.getMainLooper()).post { transformer.cancel() } }
				// Lanjutkan coroutine hanya sekali, apa pun callback yang datang lebih dulu.
				var done = false
				// Guards against a second resume: onCompleted, onError and a failed start can each
				// reach finish, and resuming a continuation twice throws IllegalStateException.
				fun finish(f: File?) { if (!done) { done = true; cont.resume(f) } }
				transformer.addListener(object : Transformer.Listener {
					override fun onCompleted(composition: Composition, result: ExportResult) {
						Log.d(TAG, "re-encode selesai: ${out.name}")
						// Completing without an output larger than 4096 bytes counts as a failure,
						// the same floor used for input files.
						finish(if (out.exists() && out.length() > 4096) out else null)
					}
					override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
						Log.e(TAG, "re-encode gagal: ${exception.errorCodeName} ${exception.message}")
						finish(null)
					}
				})
				try {
					transformer.start(composition, out.absolutePath)
				} catch (t: Throwable) {
					Log.e(TAG, "transformer tidak bisa mulai: ${t.javaClass.simpleName}")
					finish(null)
				}
			}
		}
	}

	/** True bila byte pertama [f] adalah sync byte TS (0x47). */
	fun isTs(f: File): Boolean = runCatching {
		// Needs only one byte, whereas sniff requires more than 8 before reporting "ts".
		FileInputStream(f).use { s -> val h = ByteArray(1); s.read(h) == 1 && h[0] == 0x47.toByte() }
	}.getOrDefault(false)

	/**
	 * Remux [raw] → MP4 di folder yang sama. Jalur 1 = FFmpeg, jalur 2 = [TsRemuxer].
	 * Kembalikan File hasil remux bila sukses, atau null.
	 */
	private suspend fun remux(raw: File): File? = withContext(Dispatchers.IO) {
		val mp4 = File(raw.parentFile, "${raw.nameWithoutExtension}.mp4")
		FfmpegRemux.remux(raw, mp4) ?: TsRemuxer.remux(raw, mp4)
	}

	/**
	 * Publish [file] ke galeri (folder Movies/elvetec). Android 10+ lewat
	 * MediaStore, di bawahnya salin langsung ke folder publik lalu scan.
	 * Kembalikan Uri entri-nya, atau null bila gagal.
	 */
	private fun publish(file: File, name: String, description: String = ""): Uri? {
		// Q is API 29, where RELATIVE_PATH and IS_PENDING are available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val values = ContentValues().apply {
				put(MediaStore.Video.Media.DISPLAY_NAME, name)
				put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
				put(MediaStore.Video.Media.RELATIVE_PATH, RELATIVE_PATH)
				// IS_PENDING=1 keeps the entry hidden from other apps until the copy finishes and
				// it is reset to 0.
				put(MediaStore.Video.Media.IS_PENDING, 1)
				if (description.isNotBlank()) put(MediaStore.Video.Media.DESCRIPTION, description)
			}
			val resolver = context.contentResolver
			val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
				?: return null
			return runCatching {
				// A null stream makes !! throw, which runCatching turns into the cleanup path.
				resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
				val ready = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
				resolver.update(uri, ready, null, null)
				uri
			}.getOrElse {
				// Deletes the pending row so no half-written entry remains in the gallery.
				resolver.delete(uri, null, null)
				null
			}
		} else {
			// Di bawah Android 10: tulis langsung ke folder publik.
			@Suppress("DEPRECATION")
			val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER)
			dir.mkdirs()
			val dest = File(dir, name)
			return runCatching {
				file.inputStream().use { ins -> dest.outputStream().use { outs -> ins.copyTo(outs) } }
				// Scan supaya muncul di galeri.
				MediaScannerConnection.scanFile(
					context, arrayOf(dest.absolutePath), arrayOf("video/mp4"), null
				)
				Uri.fromFile(dest)
			}.getOrNull()
		}
	}

	companion object {
		const val FOLDER = "elvetec"
		const val RELATIVE_PATH = "Movies/$FOLDER"

		// Hasil gabung sah kalau durasinya ≥ 80% total durasi bagian.
		private const val MIN_RATIO = 0.80
	}
}
