package app.elvetec.record

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Merapikan rekaman yang terpotong jadi SATU pertunjukan.
 * Satu pertunjukan bisa terpotong jadi beberapa file; grup dibentuk dari nama file.
 *
 * Dua bentuk nama yang dibaca:
 * 1. legacy   member_platform_yyyyMMdd-HHmmss.mp4 -> sesi = stamp mulai;
 *    fragmen disambung per (member, platform) selama jeda modtime tidak
 *    melebihi [GAP_MS].
 * 2. lainnya  member_platform_sesi[_yyyyMMdd-HHmmss].mp4 -> dikelompok per
 *    (member, platform, sesi); waktu mulai dari stamp segmen ke-4, atau modtime.
 */
data class RecordingGroup(
    val member: String,
    val platform: String,
    val session: String,
    /** Terurut per waktu mulai. */
    val files: List<File>,
    val startMs: Long,
    val endMs: Long,
) {
    val totalBytes: Long get() = files.sumOf { it.length() }
    val parts: Int get() = files.size

    /** Kunci grup = member|platform|sesi. */
    val key: String get() = "$member|$platform|$session"

    /** "14:29–15:08" dari stamp mulai & akhir sesi. */
    fun range(): String = "${hm(startMs)}–${hm(endMs)}"

    fun summary(): String {
        val size = "%.1f MB".format(totalBytes / 1048576.0)
        val part = if (parts == 1) "1 bagian" else "$parts bagian"
        return "$part · ${range()} · $size"
    }

    private fun hm(ms: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

    companion object {
        /** Jeda modtime terbesar yang masih dianggap satu pertunjukan terpotong. */
        const val GAP_MS = 15 * 60 * 1000L

        private val STAMP = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        private val STAMP_RE = Regex("""\d{8}-\d{6}""")

        data class Row(val file: File, val member: String, val platform: String,
                       val session: String, val startMs: Long, val legacy: Boolean)

        /**
         * Urai nama file (atau [name] pengganti) jadi baris; null bila kurang
         * dari tiga segmen atau stamp legacy tak terbaca.
         *  - legacy  : segmen ke-3 berpola stamp
         *  - lainnya : segmen ke-3 = sesi, waktu mulai dari segmen ke-4 bila ada
         */
        fun parse(file: File, name: String = file.name): Row? {
            val parts = name.substringBeforeLast('.').split('_')
            if (parts.size < 3) return null
            val (member, platform, seg3) = Triple(parts[0], parts[1], parts[2])
            return when {
                STAMP_RE.matches(seg3) -> {
                    // Rekaman lama: stamp itu sesi, fragmen menyambung via jeda modtime.
                    val t = runCatching { STAMP.parse(seg3)?.time }.getOrNull() ?: return null
                    Row(file, member, platform, seg3, t, legacy = true)
                }
                else -> {
                    // Sesi = segmen ke-3; mulai dari stamp segmen ke-4, kalau gagal modtime.
                    val t = parts.getOrNull(3)?.let {
                        runCatching { STAMP.parse(it)?.time }.getOrNull()
                    } ?: file.lastModified()
                    Row(file, member, platform, seg3, t, legacy = false)
                }
            }
        }

        /**
         * Pisah nama jadi (member, platform, sesi) TANPA membuka file.
         */
        fun parseName(name: String): Triple<String, String, String>? {
            val p = name.substringBeforeLast('.').split('_')
            if (p.size < 3) return null
            return Triple(p[0], p[1], p[2])
        }

        /** Kelompokkan daftar file jadi grup, terbaru (akhir sesi) dulu. */
        fun group(files: List<File>): List<RecordingGroup> {
            val rows = files.mapNotNull { parse(it) }
            val out = mutableListOf<RecordingGroup>()

            // Non-legacy: berdasarkan (member, platform, sesi) yang sama.
            rows.filter { !it.legacy }
                .groupBy { Triple(it.member, it.platform, it.session) }
                .forEach { (k, grp) -> out += build(k.first, k.second, k.third, grp) }

            // Legacy: cluster per (member, platform) dengan jeda modtime kontinu.
            val legacy = rows.filter { it.legacy }.groupBy { it.member to it.platform }
            for ((mp, grp) in legacy) {
                var cluster = mutableListOf<Row>()
                for (r in grp.sortedBy { it.startMs }) {
                    val prev = cluster.lastOrNull()?.file
                    if (prev != null && r.startMs - prev.lastModified() > GAP_MS) {
                        out += build(mp.first, mp.second, cluster.first().session, cluster)
                        cluster = mutableListOf(r)
                    } else {
                        cluster += r
                    }
                }
                if (cluster.isNotEmpty()) {
                    out += build(mp.first, mp.second, cluster.first().session, cluster)
                }
            }
            return out.sortedByDescending { it.endMs }
        }

        private fun build(member: String, platform: String, session: String, grp: List<Row>): RecordingGroup {
            val sorted = grp.sortedBy { it.startMs }
            return RecordingGroup(
                member, platform, session,
                files = sorted.map { it.file },
                startMs = grp.minOf { it.startMs },
                // akhir sesi = modtime terbaru di antara bagian
                endMs = grp.maxOf { it.file.lastModified() },
            )
        }

        /** Nama file hasil gabung: member_platform_stamp-gabung.mp4. */
        fun mergedName(group: RecordingGroup): String {
            val stamp = STAMP.format(Date(group.startMs))
            return "${group.member}_${group.platform}_$stamp-gabung.mp4"
        }
    }
}
