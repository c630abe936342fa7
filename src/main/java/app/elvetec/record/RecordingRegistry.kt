/*
 * Tracks the active recording sessions and a set of keys asked to stop, both exposed as
 * StateFlows. start and stop rewrite the list and then call measure, which sums the current file
 * lengths into bytes. measure can also be called on its own to refresh that total while files
 * grow. start, stop and the stop-request methods are synchronized on the object, so each
 * read-modify-write completes as one step.
 */
package app.elvetec.record

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Daftar sesi rekaman aktif, di satu tempat.
 */
object RecordingRegistry {

    data class Active(
        val key: String,
        val member: String,
        val platform: String,
        val file: File,
        val startedAt: Long
    )

    private val _items = MutableStateFlow<List<Active>>(emptyList())
    val items: StateFlow<List<Active>> = _items

    /** Total bytes across all currently-recording sessions. */
    private val _bytes = MutableStateFlow(0L)
    val bytes: StateFlow<Long> = _bytes

    /**
     * Key rekaman yang diminta berhenti.
     */
    private val _forceStop = MutableStateFlow<Set<String>>(emptySet())
    val forceStop: StateFlow<Set<String>> = _forceStop

    @Synchronized
    fun requestStop(key: String) {
        _forceStop.value = _forceStop.value + key
    }

    @Synchronized
    fun clearStop(key: String) {
        _forceStop.value = _forceStop.value - key
    }

    /**
     * Buang permintaan stop yang key-nya tidak ada di [liveKeys].
     */
    @Synchronized
    fun clearStopsOutside(liveKeys: Set<String>) {
        val trimmed = _forceStop.value.intersect(liveKeys)
        if (trimmed.size != _forceStop.value.size) _forceStop.value = trimmed
    }

    @Synchronized
    fun start(a: Active) {
        // Any entry with the same key is dropped first, so keys stay unique and restarting a key
        // moves it to the end.
        _items.value = _items.value.filter { it.key != a.key } + a
        measure()
    }

    @Synchronized
    fun stop(key: String) {
        _items.value = _items.value.filter { it.key != key }
        measure()
    }

    fun measure() {
        // A file whose length cannot be read counts as 0 bytes, so one bad file does not fail the
        // whole sum.
        _bytes.value = _items.value.sumOf { runCatching { it.file.length() }.getOrDefault(0L) }
    }

    fun sizeMb(): Double = _bytes.value / (1024.0 * 1024.0)

    fun count(): Int = _items.value.size

    fun isRecording(member: String, platform: String): Boolean =
        _items.value.any { it.member.equals(member, true) && it.platform.equals(platform, true) }

    /**
     * These keys are built from lowercased member and platform, not from the entry's key; for
     * example, Ana on TikTok gives "ana|tiktok".
     */
    fun activeKeys(): Set<String> = _items.value.map {
        "${it.member.lowercase()}|${it.platform.lowercase()}"
    }.toSet()

    fun summary(): String {
        val list = _items.value
        if (list.isEmpty()) return ""
        // A joined string longer than 48 characters is cut to 45 characters plus an ellipsis.
        val names = list.joinToString(", ") { it.member }.let {
            if (it.length > 48) it.take(45) + "…" else it
        }
        return "Merekam ${list.size} · %.1f MB · %s".format(sizeMb(), names)
    }
}
