/*
 * Draws one row of a lazy member list for a given index: an avatar, the member's name and a
 * switch, followed by a thin divider. Whether the member's idnUser is in sel.record drives the
 * avatar accent, the text color and the switch position. Tapping the row hands the member to
 * setDetail along with the detail state. Toggling the switch calls memberSwitchChange with
 * onChange, sel, the member and tier.
 */
package app.elvetec.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.elvetec.data.Member
import app.elvetec.data.Selection
import app.elvetec.data.Tier

class MembersScreenItemContent(
    private val items: List<Member>,
    private val sel: Selection,
    private val detail: MutableState<Member?>,
    private val tier: Tier,
    private val onChange: Function1<Selection, Unit>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val m = items[index]
        val isRecorded = m.idnUser in sel.record
        Row(
            Modifier.fillMaxWidth()
                .clickable(
                    onClick = { setDetail(detail, m) }
                )
                .padding(horizontal = 15.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Recorded members get an accented avatar here and full text color below; the rest use
            // the muted color.
            AvatarAkun(m, ukuran = 34.dp, accent = isRecorded)
            androidx.compose.foundation.layout.Spacer(Modifier.width(13.dp))
            Text(
                text = m.name,
                modifier = Modifier.weight(1f),
                color = if (isRecorded) Skin.Text else Skin.Muted,
                style = MaterialTheme.typography.titleSmall
            )
            // checked is read from sel rather than held locally, so the switch flips only when a
            // different sel is supplied; it is disabled when tier is NONE.
            Switch(
                checked = isRecorded,
                onCheckedChange = { memberSwitchChange(onChange, sel, m, tier) },
                enabled = tier != Tier.NONE
            )
        }
        // Divider line below the row, indented past the avatar
        androidx.compose.foundation.layout.Box(
            Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(Skin.Hair)
        )
    }
}
