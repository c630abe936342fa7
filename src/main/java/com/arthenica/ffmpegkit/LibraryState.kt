package com.arthenica.ffmpegkit

import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Gabungan state library, admission/accounting, dan antrean global. */
object LibraryState {
    const val RUNNING = 0
    const val TERMINATING = 1
    const val TERMINATED = 2
    @Volatile
    var state: Int = RUNNING

    /**
     * The counters and flags are updated under this lock. state is also volatile so it can be read
     * without the lock.
     */
    val lock = ReentrantLock()

    val changed: Condition = lock.newCondition()

    /**
     * This per-thread depth lets nested begin/end pairs count correctly. isLibraryWork is true
     * while any pair is still open on this thread.
     */
    private val workDepth: ThreadLocal<IntArray> = object : ThreadLocal<IntArray>() {
        override fun initialValue(): IntArray = IntArray(1)
    }

    var pendingExecutions = 0

    var activeCallbacks = 0

    var cleanupPending = false

    /** Batas waktu saat callback penyelesaian masih boleh dimulai selama TERMINATING. */
    var graceDeadline = 0L

    /** Submit yang sudah lolos admission tapi belum diklaim. */
    var queuedExecutionCount = 0

    fun isLibraryWork(): Boolean = workDepth.get()!![0] > 0

    fun enterWork() {
        workDepth.get()!![0] = workDepth.get()!![0] + 1
    }

    fun leaveWork() {
        workDepth.get()!![0] = workDepth.get()!![0] - 1
    }

    /**
     * Pintu atomik eksekusi; menolak kerja baru bila library tidak lagi RUNNING.
     */
    fun beginExecution(): Boolean = lock.withLock {
        if (state != RUNNING) return false
        pendingExecutions++
        enterWork()
        true
    }

    /** Pasangan dari beginExecution yang berhasil. */
    fun endExecution() = lock.withLock {
        pendingExecutions--
        changed.signalAll()
        leaveWork()
    }

    /**
     * Memberi izin satu worker callback; saat TERMINATING hanya callback penyelesaian
     * sebelum graceDeadline yang diizinkan.
     */
    fun beginCallback(completion: Boolean): Boolean = lock.withLock {
        val s = state
        // A completion callback is still admitted while TERMINATING if the deadline hasn't passed.
        // The subtraction form stays correct when nanoTime wraps.
        if (s != RUNNING &&
            (!completion || s != TERMINATING ||
                System.nanoTime() - graceDeadline >= 0)) return false
        activeCallbacks++
        enterWork()
        true
    }

    /** Pasangan dari beginCallback yang berhasil. */
    fun endCallback() = lock.withLock {
        activeCallbacks--
        changed.signalAll()
        leaveWork()
    }

    fun acceptSubmission(): Boolean = lock.withLock {
        if (state != RUNNING) return false
        queuedExecutionCount++
        true
    }

    fun abandonSubmission() = lock.withLock {
        queuedExecutionCount--
        changed.signalAll()
    }

    /**
     * Mengonsumsi admission (bila queued) lalu mencatat eksekusi kecuali sudah
     * TERMINATED; state yang terlihat dikembalikan apa adanya.
     */
    fun claim(queued: Boolean): Int = lock.withLock {
        // A queued admission is consumed even when the state is TERMINATED, so the count can still
        // drain.
        if (queued) queuedExecutionCount--
        val current = state
        // Nothing is recorded when TERMINATED, so the caller must not call endExecution.
        if (current != TERMINATED) {
            pendingExecutions++
            enterWork()
        }
        // Waiters are woken because queuedExecutionCount may have dropped.
        changed.signalAll()
        current
    }

    const val SHUTDOWN_REASON: String = "FFmpegKit has been shut down"

    fun reject(session: AbstractSession) {
        session.fail(IllegalStateException(SHUTDOWN_REASON))
    }
}
