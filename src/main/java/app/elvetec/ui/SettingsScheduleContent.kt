/*
 * Renders the recording-schedule settings: a switch that turns the schedule on and two chips that
 * open a time picker for its start and end. Each change is written both to the Compose state,
 * which redraws the screen, and to the matching AppSettings property, so the two must be updated
 * together.
 */
package app.elvetec.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvetec.data.AppSettings

class SettingsScheduleContent(
    private val settings: AppSettings,
    private val schedOn: MutableState<Boolean>,
    private val ctx: Context,
    private val schedStart: MutableState<Int>,
    private val schedEnd: MutableState<Int>
) {
    /**
     * Calling the instance like a function draws its content, so the holder can be built once and
     * invoked inside any composable.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SetSwitch("Rekam hanya pada jam tertentu", schedOn.value, {
                schedOn.value = it
                settings.scheduleEnabled = it
            })
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                GlassChip(false, {
                    // The picker opens at the current start value, and state and settings change
                    // only when the callback delivers a chosen time.
                    pickTime(ctx, schedStart.value) {
                        schedStart.value = it
                        settings.scheduleStart = it
                    }
                }, "Mulai " + AppSettings.label(schedStart.value))
                GlassChip(false, {
                    pickTime(ctx, schedEnd.value) {
                        schedEnd.value = it
                        settings.scheduleEnd = it
                    }
                }, "Selesai " + AppSettings.label(schedEnd.value))
            }
            // The note says that outside these hours the monitor keeps watching but does not
            // record.
            Text(
                "Di luar jam ini monitor tetap memantau, tapi tidak merekam.",
                color = Skin.Muted,
                modifier = Modifier.padding(top = 10.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
