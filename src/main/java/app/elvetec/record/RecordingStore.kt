package app.elvetec.record

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Where recordings live on disk.
 */
class RecordingStore(private val context: Context) {

    /** The recordings directory, created if missing. */
    val dir: File
        get() = File(context.getExternalFilesDir(null), "recordings").apply { mkdirs() }

    /**
     * Return the staging file for this live.
     *
     * With a session id, reuses the largest existing `.raw` whose name carries this
     * session's marker; otherwise a new timestamped name.
     */
    fun rawFor(member: String, platform: String, sessionId: String?): File {
        val safe = sanitize(member)
        if (sessionId.isNullOrBlank()) {
            // No marker to match on → fresh timestamped filename.
            return File(dir, "${safe}_${platform}_${stamp()}.raw")
        }
        // The trailing underscore stops session "12" from matching files of session "123".
        val marker = "${safe}_${platform}_${sanitize(sessionId)}_"
        dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(marker) && it.extension == "raw" }
            ?.maxByOrNull { it.length() }   // the largest existing piece
            ?.let { return it }
        // Nothing found → new filename with the same marker.
        return File(dir, "${marker}${stamp()}.raw")
    }

    // Download progress is kept as `lastSeq,initDone` in a sidecar `.seq` file
    // next to the `.raw`.

    /**
     * Read the last downloaded sequence next to [raw], and whether `init` is done.
     * (-1, false) when the sidecar is missing or unreadable.
     */
    fun readSeq(raw: File): Pair<Int, Boolean> {
        val f = sidecar(raw)
        if (!f.exists()) return -1 to false
        return runCatching {
            // "57,1" gives (57, true); an unparsable first field gives -1, and a missing second
            // field gives false.
            val t = f.readText().trim().split(',')
            (t.getOrNull(0)?.toIntOrNull() ?: -1) to (t.getOrNull(1) == "1")
        }.getOrDefault(-1 to false)
    }

    fun writeSeq(raw: File, lastSeq: Int, initDone: Boolean) {
        // Write failures are ignored, and progress is then simply not saved.
        runCatching { sidecar(raw).writeText("$lastSeq,${if (initDone) 1 else 0}") }
    }

    /** Delete the progress sidecar of [raw]. */
    fun dropSeq(raw: File) {
        runCatching { sidecar(raw).delete() }
    }

    private fun sidecar(raw: File): File = File(raw.parentFile, raw.nameWithoutExtension + ".seq")

    /**
     * Return the next free `_partN.raw` file after [current], starting at part 2.
     */
    fun nextPart(member: String, platform: String, sessionId: String?, current: File): File {
        // Strips a trailing `_partN` so the next part name stays flat. The scan returns the lowest
        // free number from 2, not necessarily one above current.
        val base = current.nameWithoutExtension.replace(PART, "")
        var n = 2
        while (true) {
            val f = File(dir, "${base}_part$n.raw")
            if (!f.exists()) return f
            n++
        }
    }

    /**
     * Collect every piece of one session (`.raw` + `_partN.raw`), sorted by name.
     * Just [first] (if it exists) when there is no session id.
     */
    fun sessionFiles(member: String, platform: String, sessionId: String?, first: File): List<File> {
        if (sessionId.isNullOrBlank()) return listOfNotNull(first.takeIf { it.exists() })
        val marker = "${sanitize(member)}_${platform}_${sanitize(sessionId)}_"
        val parts = dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(marker) && it.extension == "raw" }
            ?.sortedWith(partOrder)
            .orEmpty()
        // The base `.raw` comes before its `_partN` files, and part10 after part9.
        // first is added even when it does not exist on disk.
        return if (first in parts) parts else (parts + first).sortedWith(partOrder)
    }

    /**
     * Locale.US keeps ASCII digits whatever the device locale.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    companion object {
        fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

        private val PART = Regex("_part(\\d+)$")

        /** Name order, with the `_partN` number compared as a number (the base file counts as part 1). */
        val partOrder: Comparator<File> = compareBy<File>({ it.nameWithoutExtension.replace(PART, "") },
            { PART.find(it.nameWithoutExtension)?.groupValues?.get(1)?.toInt() ?: 1 })

        /**
         * Strip everything but ASCII letters and digits, for use in filenames.
         */
        fun sanitize(s: String): String = s.replace(Regex("[^A-Za-z0-9]+"), "")
    }
}
