package app.elvetec.net

/** Info satu rilis dari manifest pembaruan. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
)
