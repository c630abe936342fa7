package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.data.LicenseStore
import app.elvetec.data.Tier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreen30(
    private val tier: Tier,
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val onLicenseChanged: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val keyInput: MutableState<String>,
    private val licenseMsg: MutableState<String>
) {
    @Composable
    public operator fun invoke() {
        // Paid tiers can remove the stored license; the others activate the entered key
        if (tier != Tier.NONE && tier != Tier.BASIC) {
            // The license is cleared before onLicenseChanged, so the callback sees the removed
            // state.
            TextButton(onClick = { licenseStore.clear()
        licenseMsg.value = "Lisensi dihapus"
        onLicenseChanged() }, content = { Text("Hapus lisensi") })
        } else {
            // The key is copied before launching, so activation uses the text present at tap time
            // even if the field changes while it runs.
            TextButton(onClick = { val k = keyInput.value
        busy.value = true
        licenseMsg.value = "Memproses…"
        scope.launch { activateLicense(licenseStore, k, onLicenseChanged, licenseMsg, busy, keyInput)
        } }, enabled = !busy.value && keyInput.value.isNotBlank(), content = { ActivateButtonLabel(busy) })
        }
    }
}
