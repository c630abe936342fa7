package app.elvetec.monitor

/**
 * Logika murni pendeteksi live:
 *  - [newLives] = entri yang ada di [current] namun BEDA dari [previous] — berarti baru
 *    live, atau pindah room.
 *  - [prune] buang entri member yang sudah tak live, agar re-live nanti ke-notify lagi.
 */
object LiveDiff {

    /**
     * Returns entries of current whose value is absent or different in previous.
     */
    fun newLives(previous: Map<String, String>, current: Map<String, String>): List<Pair<String, String>> =
        current.entries
            .filter { previous[it.key] != it.value }
            .map { it.key to it.value }

    /**
     * Keeps previous entries only for keys still present in current.
     */
    fun prune(previous: Map<String, String>, current: Map<String, String>): Map<String, String> =
        previous.filterKeys { it in current }
}
