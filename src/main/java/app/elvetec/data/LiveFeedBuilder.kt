package app.elvetec.data

import app.elvetec.net.IdnStream
import app.elvetec.net.ShowroomStatus
import app.elvetec.net.TiktokStatus

/**
 * Memadukan hasil cek-live per-platform (Showroom, IDN, TikTok) menjadi satu
 * daftar siaran, dicocokkan ke [roster] dengan kunci stabil member (idnUser).
 * Hasil tanpa duplikat (member + platform), diurutkan menurut nama member.
 */
object LiveFeedBuilder {

    fun build(
        roster: List<Member>,
        showroom: Map<String, ShowroomStatus>,
        idn: List<IdnStream>,
        tiktok: Map<String, TiktokStatus> = emptyMap(),
    ): List<LiveEntry> {
        val out = mutableListOf<LiveEntry>()

        // SHOWROOM
        for (m in roster) {
            // Showroom results are keyed by the roster idnUser; members without an entry or not
            // live are skipped.
            val st = showroom[m.idnUser] ?: continue
            if (!st.isLive()) continue
            out += LiveEntry(m.idnUser, m.name, "SHOWROOM", title = "", url = "")
        }

        // IDN: username siaran dicocokkan ke idnUser tanpa beda huruf besar/kecil.
        for (s in idn) {
            // Only the first roster match counts, and streams whose username matches no member are
            // dropped.
            val m = roster.firstOrNull { it.idnUser.equals(s.username, true) } ?: continue
            out += LiveEntry(m.idnUser, m.name, "IDN", s.title, s.playbackUrl)
        }

        // TIKTOK — kunci stabil = username roster (idnUser).
        for (m in roster) {
            val st = tiktok[m.idnUser] ?: continue
            if (!st.isLive()) continue
            out += LiveEntry(m.idnUser, m.name, "TIKTOK", st.title, st.hls)
        }

        // distinctBy keeps the first entry per member and platform, which removes repeated IDN
        // streams. Names are sorted case-insensitively.
        return out
            .distinctBy { it.memberKey to it.platform }
            .sortedBy { it.memberName.lowercase() }
    }
}
