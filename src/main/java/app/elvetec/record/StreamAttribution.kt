package app.elvetec.record

/** Teks deskripsi video di galeri: siapa, di platform mana. */
object StreamAttribution {
    fun videoDescription(platform: String, member: String): String =
        "Siaran live $member di $platform, direkam dengan elvetec"
}
