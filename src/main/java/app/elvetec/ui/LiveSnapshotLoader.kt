/*
 * Suspending function that, on each call, returns RecordGate.load for the Context it holds.
 */
package app.elvetec.ui

import android.content.Context

import app.elvetec.record.RecordGate

import kotlinx.coroutines.CoroutineScope

internal class LiveSnapshotLoader(
    private val ctx: Context,
) : suspend (CoroutineScope) -> RecordGate.Snapshot {
    override suspend fun invoke(scope: CoroutineScope): RecordGate.Snapshot = RecordGate.load(ctx)
}
