package app.elvetec.data

import app.elvetec.net.IdnApi
import app.elvetec.net.ShowroomApi
import app.elvetec.net.ShowroomStatus
import app.elvetec.net.TiktokApi
import app.elvetec.net.TiktokStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Fetches the live roster from Showroom, IDN and TikTok, then merges it with each
 * member's data into the live feed.
 */
class LiveRepository(
    private val roster: List<Member>,
    private val showroom: ShowroomApi = ShowroomApi(),
    private val idn: IdnApi = IdnApi(),
    private val tiktok: TiktokApi = TiktokApi(),
) {
    suspend fun fetch(): List<LiveEntry> = withContext(Dispatchers.IO) {
        // Query each roster member's Showroom status in parallel chunks of 8; a status is
        // only kept when the call succeeds (null = unknown, never mark live).
        val showroomStatuses = mutableMapOf<String, ShowroomStatus>()
        for (chunk in roster.filter { it.showroomKey.isNotBlank() }.chunked(8)) {
            // coroutineScope returns only after the whole chunk finishes, so at most 8 Showroom
            // requests run at once; e.g. 20 members take three rounds (8, 8, 4).
            val results = coroutineScope {
                chunk.map { m ->
                    async { m to runCatching { showroom.status(m.showroomKey) }.getOrNull() }
                }.awaitAll()
            }
            for ((m, status) in results) {
                // Keyed by idnUser rather than showroomKey; if two members share an idnUser, the
                // later one overwrites the earlier.
                if (status != null) showroomStatuses[m.idnUser] = status
            }
        }
        // TikTok Live: same approach in chunks of 6 — a failed query just leaves that
        // member undiscovered this round.
        val tiktokStatuses = mutableMapOf<String, TiktokStatus>()
        for (chunk in roster.filter { it.tiktokUser.isNotBlank() }.chunked(6)) {
            val results = coroutineScope {
                chunk.map { m ->
                    async { m to runCatching { tiktok.status(m.tiktokUser) }.getOrNull() }
                }.awaitAll()
            }
            for ((m, status) in results) {
                // Also keyed by idnUser, so the feed builder sees all three platforms under one
                // key.
                if (status != null) tiktokStatuses[m.idnUser] = status
            }
        }
        // An IDN failure yields an empty list, so the feed is still built from Showroom and
        // TikTok.
        val idnList = runCatching { idn.liveList() }.getOrElse { emptyList() }
        val entries = LiveFeedBuilder.build(roster, showroomStatuses, idnList, tiktokStatuses)
        // Resolve each Showroom member's record URL once here; a failed lookup leaves it empty.
        return@withContext entries.map { e ->
            if (e.platform == "SHOWROOM") {
                // With no stored status, the room id falls back to 0 and recordUrl is still
                // called.
                val roomId = showroomStatuses[e.memberKey]?.roomId ?: 0L
                e.copy(recordUrl = runCatching { showroom.recordUrl(roomId) }.getOrNull() ?: "")
            } else e
        }
    }
}
