package app.elvetec.data

/**
 * MemberStore.key lowercases idnUser for identity, so an sr_ or tt_ fallback stands in for missing
 * IDN usernames.
 */
data class Member(
    /** Nama panggilan — ditampilkan sebagai nama member. */
    val name: String,
    /** Nama lengkap profil. */
    val fullName: String,
    /** Key Showroom (URL slug), kosong kalau member ini tidak punya Showroom. */
    val showroomKey: String,
    /** Nilai Showroom_ID, 0 kalau tidak ada. */
    val showroomId: Long,
    /** Username IDN (IDN_user), atau key cadangan berawalan sr_/tt_. */
    val idnUser: String,
    /** UUID IDN (IDN_ID). */
    val idnUuid: String,
    /** Username TikTok (TikTok_user). */
    val tiktokUser: String = "",
)
