package app.elvetec.net

/** Bawa kode error + pesan. */
class LicenseApiException(val errorCode: String, message: String) : RuntimeException(message)
