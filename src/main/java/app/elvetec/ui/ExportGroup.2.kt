package app.elvetec.ui

import android.content.Context
import android.net.Uri

import app.elvetec.record.RecordingExporter
import app.elvetec.record.RecordingGroup

private suspend fun exportGroup(ctx: Context, g: RecordingGroup): Uri {
    // Merges all of the group's files into one export and returns its Uri.
    return RecordingExporter(ctx).exportMerged(g.files, g.member, g.platform)
}
