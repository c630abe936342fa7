/*
 * Activates a key on the IO dispatcher and publishes the outcome to shared UI state; only success
 * clears the input and notifies the caller.
 */
package app.elvetec.ui

import androidx.compose.runtime.MutableState
import app.elvetec.data.LicenseStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activateLicense(
    licenseStore: LicenseStore,
    k: String,
    onLicenseChanged: () -> Unit,
    licenseMsg: MutableState<String>,
    busy: MutableState<Boolean>,
    keyInput: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) { licenseStore.activate(k) }
    licenseMsg.value =
        if (result.ok) "Aktif (${result.mode}): " + (result.tier?.label ?: "-") else "Gagal — " + result.mode
    // Cleared on both outcomes, so ActivateButtonLabel stops showing the ellipsis.
    busy.value = false
    if (result.ok) {
        keyInput.value = ""
        onLicenseChanged()
    }
}
