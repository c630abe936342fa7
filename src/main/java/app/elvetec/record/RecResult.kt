package app.elvetec.record

/**
 * Hasil satu putaran rekam.
 *
 * [ended] — penayangan berhenti. [lastSeq] & [initDone] — state untuk
 * pemanggilan berikutnya. [bytes] — jumlah byte yang ditulis.
 * [restarted] — playlist direset di tengah penayangan.
 */
data class RecResult(
    val ended: Boolean,
    val lastSeq: Int,
    val initDone: Boolean,
    val bytes: Long,
    val restarted: Boolean = false,
)
