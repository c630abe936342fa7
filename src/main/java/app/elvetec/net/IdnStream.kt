/*
 * Holds one livestream entry; username starts empty and is filled in with copy.
 */
package app.elvetec.net

data class IdnStream(
    val slug: String,
    val playbackUrl: String,
    val title: String,
    val liveType: String,
    val username: String,   // nama perekam
    val status: String = "live",
)
