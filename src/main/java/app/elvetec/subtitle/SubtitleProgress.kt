package app.elvetec.subtitle

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceIn

/**
 * Status transkrip subtitle yang berjalan di background.
 */
object SubtitleProgress {

    /** Nama rekaman yang lagi di-transkrip, null = tidak ada yang di-transkrip */
    var nama by mutableStateOf<String?>(null)
        /**
         * Setters are private so state only changes through the functions below.
         */
        private set

    /** 0-99 */
    var persen by mutableStateOf(0)
        private set

    /** Berapa yang masih antri di belakang yang ini */
    var sisa by mutableStateOf(0)
        private set

    /** true waktu transkrip sedang ditahan */
    var jeda by mutableStateOf(false)
        private set

    /** Naik tiap transkrip kelar */
    var versi by mutableStateOf(0)
        /**
         * Only selesai increments versi, so readers can refresh whenever it changes.
         */
        private set

    fun mulai(namaRekaman: String, jumlahSisa: Int) {
        nama = namaRekaman
        persen = 0
        sisa = jumlahSisa
        jeda = false
    }

    fun ditahan(t: Boolean) { jeda = t }

    /**
     * Clamped to 0-99, so 100 is never shown while a transcription is still running.
     */
    fun maju(p: Int) { persen = p.coerceIn(0, 99) }

    /** Transkrip selesai: reset status dan naikkan versi */
    fun selesai() { nama = null; persen = 0; jeda = false; versi++ }

    /** Reset status tanpa menaikkan versi */
    fun kosongkan() { nama = null; persen = 0; sisa = 0 }
}
