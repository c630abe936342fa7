package app.elvetec.data

/** Jenis lisensi. */
enum class Tier(val label: String) { NONE("Tanpa lisensi"), BASIC("Basic"), PRO("Pro"), ADMIN("Admin") }
