package app.elvetec.data

/** Satu member yang sedang siaran. */
data class LiveEntry(
    val memberKey: String,   // idnUser roster (kunci stabil)
    val memberName: String,
    val platform: String,    // "SHOWROOM" / "IDN" / "TIKTOK"
    val title: String,
    val url: String,         // URL playback (IDN/TikTok); kosong untuk SHOWROOM
    val recordUrl: String = "", // URL HLS rekam SHOWROOM, diisi LiveRepository
)
