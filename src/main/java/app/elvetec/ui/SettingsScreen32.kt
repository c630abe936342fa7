/*
 * Draws the license section of settings: a tier summary, the expiry or a permanent note, any
 * stored last error, then either only the status message (tiers other than NONE and BASIC) or a
 * key field followed by the message. tier and expMs are fixed per instance, while keyInput and
 * licenseMsg are shared mutable state, so writes to them from elsewhere recompose this column.
 */
package app.elvetec.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import app.elvetec.data.LicenseStore
import app.elvetec.data.Tier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SettingsScreen32(
    private val tier: Tier,
    private val expMs: Long?,
    private val licenseStore: LicenseStore,
    private val keyInput: MutableState<String>,
    private val licenseMsg: MutableState<String>
) {
    @Composable
    public operator fun invoke() {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // For example Tier.BASIC gives "Aktif: " plus its label plus " · maks 3 akun"; NONE is
            // handled before the when, so its empty branch only keeps the when exhaustive.
            val tentacle = if (tier == Tier.NONE) "Tanpa lisensi · rekam & notif terkunci" else "Aktif: ${tier.label}${ when (tier) {
        Tier.BASIC -> " · maks 3 akun"
        Tier.PRO -> " · unlimited"
        Tier.ADMIN -> " · unlimited + admin"
        Tier.NONE -> ""
    } }"
            Text(text = tentacle, style = MaterialTheme.typography.bodyMedium)
            // expMs is epoch milliseconds; null means no expiry, otherwise it is shown as day,
            // short month and four-digit year in the Indonesian locale.
            Text(text = (if (expMs == null) "Masa aktif: permanen" else "Sampai ${SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date(expMs))}"), modifier = Modifier.padding(top = 2.dp), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
            // Read into a local so the null check and the Text use the same value.
            val le = licenseStore.lastError
            if (le != null) {
                Text(text = le, modifier = Modifier.padding(top = 4.dp), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
            }
            // Paid tiers only show status messages; the others get the key input field
            if (tier != Tier.NONE && tier != Tier.BASIC) {
                if (licenseMsg.value.isNotBlank()) {
                    Text(text = licenseMsg.value, modifier = Modifier.padding(top = 8.dp), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Spacer(Modifier.height(12.dp))
                // Each keystroke clears licenseMsg, so a previous activation result disappears as
                // soon as the key is edited.
                GlassSearchField(value = keyInput.value, onChange = { keyInput.value = it
                licenseMsg.value = "" }, placeholder = "Kode lisensi")
                if (licenseMsg.value.isNotBlank()) {
                    Text(text = licenseMsg.value, modifier = Modifier.padding(top = 6.dp), color = Skin.Muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
