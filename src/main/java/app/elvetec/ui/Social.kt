package app.elvetec.ui

/** Platform sosial yang bisa ditautkan, beserta label, petunjuk isian, dan nama field id-nya. */
internal enum class Social(val label: String, val hint: String, val idField: String) {
    /**
     * The ordinal and values() follow this declaration order.
     */
    IDN("IDN App", "Link atau username IDN", "idn"),
    SHOWROOM("Showroom Live", "Link atau room Showroom", "sr"),
    TIKTOK("TikTok", "Link atau @username TikTok", "tt")
}
