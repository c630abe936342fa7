package app.elvetec.net

/** Alamat server lisensi dan manifest pembaruan. [base] bisa diganti; bawaan = mesin ini. */
object Endpoints {
    var base = "https://localhost"
    val license get() = "$base/license"
    val updateManifest get() = "$base/update/manifest.json"
}
