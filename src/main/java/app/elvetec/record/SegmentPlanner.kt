package app.elvetec.record

/**
 * Does not download anything. Only decides: from this playlist, with the last sequence
 * we already have, which segments still need to come down.
 */
object SegmentPlanner {

    /**
     * Which segments from this playlist have not been downloaded yet.
     *
     * @param lastSeq highest sequence we already have; -1 when starting fresh
     * @param initDone whether the init section has already been downloaded
     */
    fun plan(pl: MediaPlaylist, lastSeq: Int, initDone: Boolean): List<Segment> {
        val out = mutableListOf<Segment>()
        if (!initDone) out += pl.segments.filter { it.init }
        // Strictly greater, so lastSeq -1 takes every segment from seq 0 on.
        out += pl.segments.filter { !it.init && it.seq > lastSeq }
        return out
    }

    /**
     * The next lastSeq after this batch of fragments is downloaded.
     * Uses the playlist's maximum, not the last item in it.
     */
    fun nextLastSeq(pl: MediaPlaylist, lastSeq: Int): Int =
        pl.segments.filter { !it.init }.maxOfOrNull { it.seq } ?: lastSeq
}
