package app.elvetec.net

/** Jalur cadangan unduh gambar avatar lewat [Http] (UA aplikasi). */
class AvatarWorker(private val http: Http = Http()) {
    fun unduhGambar(url: String): ByteArray = http.getBytes(url)
}
