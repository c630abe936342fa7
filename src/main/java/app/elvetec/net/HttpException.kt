package app.elvetec.net

/** Dilempar bila kode respons HTTP bukan 2xx - [body] (maks. 200 karakter) tetap dibawa agar pemanggil bisa membaca pesan server. */
class HttpException(val code: Int, val body: String) : RuntimeException("HTTP $code: $body")
