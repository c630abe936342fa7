package app.elvetec.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.elvetec.data.LicenseStore
import app.elvetec.data.Tier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsScreen30(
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
        // Paid tiers can remove the stored license; the others redeem the entered key
        if (tier != Tier.NONE && tier != Tier.BASIC) {
            // The license is cleared before onLicenseChanged, so the callback sees the removed
            // state.
            TextButton(onClick = { licenseStore.clear()
        licenseMsg.value = "Lisensi dihapus"
        onLicenseChanged() }, content = { Text("Hapus lisensi") })
        } else {
            // The key is copied before launching, so redeem uses the text present at tap time even
            // if the field changes while it runs.
            TextButton(onClick = { val k = keyInput.value
        busy.value = true
        licenseMsg.value = "Memproses…"
        scope.launch {
            val r = licenseStore.redeem(k)
            // Busy is cleared before branching, so the button re-enables after both success and
            // failure.
            busy.value = false
            if (r.isSuccess) {
                licenseMsg.value = "Aktif: ${r.getOrNull()!!.label}"
                onLicenseChanged()
            } else {
                // Falls back to a generic invalid-code message when the exception carries no
                // message.
                licenseMsg.value = r.exceptionOrNull()!!.message ?: "Kode tidak valid"
            }
        } }, enabled = !busy.value && keyInput.value.isNotBlank(), content = { Text(if (busy.value) "Memproses…" else "Aktifkan") })
        }
    }
}
