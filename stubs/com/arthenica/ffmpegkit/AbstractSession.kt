// Stand-in for ffmpeg-kit (no longer served): runs Debian's ffmpeg/ffprobe (/usr/bin) as processes.
package com.arthenica.ffmpegkit

/** Satu eksekusi: kode keluar dan keluaran gabungan (stdout + stderr). */
abstract class AbstractSession {
    @Volatile var returnCode: ReturnCode? = null
    @Volatile var output: String? = null

    /** Eksekusi ditolak atau gagal dijalankan: tanpa kode keluar, pesan di output. */
    fun fail(t: Throwable) {
        returnCode = null
        output = t.message ?: t.javaClass.name
    }

    /** Jalankan [program] lewat LibraryState (ditolak bila library tidak RUNNING). */
    internal fun run(program: String, args: List<String>, mergeErr: Boolean) {
        if (!LibraryState.beginExecution()) return LibraryState.reject(this)
        try {
            val p = ProcessBuilder(listOf(program) + args).redirectErrorStream(mergeErr).apply {
                if (!mergeErr) redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
            p.outputStream.close()
            output = p.inputStream.bufferedReader().use { it.readText() }
            returnCode = ReturnCode(p.waitFor())
        } catch (t: Throwable) {
            fail(t)
        } finally {
            LibraryState.endExecution()
        }
    }

    internal companion object {
        /** Pecah perintah seperti ffmpeg-kit: spasi memisah, kutip tunggal/ganda mengelompokkan. */
        fun split(cmd: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var quote: Char? = null
            var any = false
            for (c in cmd) {
                when {
                    quote != null && c == quote -> quote = null
                    quote == null && (c == '"' || c == '\'') -> { quote = c; any = true }
                    quote == null && c == ' ' -> {
                        if (any || cur.isNotEmpty()) out += cur.toString()
                        cur.clear(); any = false
                    }
                    else -> cur.append(c)
                }
            }
            if (any || cur.isNotEmpty()) out += cur.toString()
            return out
        }
    }
}
