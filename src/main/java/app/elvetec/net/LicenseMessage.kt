package app.elvetec.net

/** Pesan yang menyertai respons lisensi. */
data class LicenseMessage(
    val id: String,
    val text: String,
    /** 0 kalau respons tidak menyertakan `at`. */
    val at: Long,
) {
    /** Isi dialog pesan. */
    fun bodyText(): String = text
}
