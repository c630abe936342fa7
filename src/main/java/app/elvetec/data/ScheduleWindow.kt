package app.elvetec.data

/** Jendela jadwal rekam.
 *  Logika murni supaya bisa di-unit-test tanpa Android. */
object ScheduleWindow {
    /**
     * Apakah waktu [minutes] (0..1439) berada di dalam jendela [start, end)?
     * - start == end  -> 24 jam (selalu true) — agar default (0,0) TIDAK mematikan rekam diam-diam.
     * - start < end   -> normal, akhir eksklusif: start <= m < end.
     * - start > end   -> jendela melintasi tengah malam: m >= start ATAU m < end.
     */
    fun contains(start: Int, end: Int, minutes: Int): Boolean = when {
        // Example: start 1320, end 360. Minutes 1400 and 300 are inside, 600 is outside.
        start == end -> true
        start < end  -> minutes in start until end
        else         -> minutes >= start || minutes < end
    }
}
