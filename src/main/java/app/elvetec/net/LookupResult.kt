/*
 * Holds one lookup's fields; an empty string or 0 means that source supplied nothing.
 */
package app.elvetec.net

data class LookupResult(
    val name: String,
    val showroomKey: String,
    val showroomId: Long,
    val idnUser: String,
    val note: String,
    val tiktokUser: String = "",
)
