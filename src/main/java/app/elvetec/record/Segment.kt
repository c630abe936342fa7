package app.elvetec.record

/** A playlist segment to fetch; [init] marks the init section. */
data class Segment(val seq: Int, val url: String, val init: Boolean = false)
