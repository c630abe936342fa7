/*
 * Renders the About card of the settings screen as a composable object: the app version, update
 * status, license tier and a support link. Rows for the update and the license only set the shared
 * dlg state to a key string, and the owning screen opens the matching dialog. info is read on
 * every recomposition, so a newly fetched update changes the row text.
 */
package app.elvetec.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.elvetec.data.Tier
import app.elvetec.net.UpdateInfo
import app.elvetec.net.UpdateInstaller

/** Isi kartu "Tentang" pada [SettingsScreen]: versi, pembaruan, lisensi, dukungan. */
internal class SettingsScreenAboutContent(
    private val installer: UpdateInstaller,
    private val tier: Tier,
    private val ctx: Context,
    private val info: MutableState<UpdateInfo?>,
    private val dlg: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SetRow("Versi", installer.versiNamaSekarang())
        SetDivider()
        // An update counts only when info's versionCode is above installer.versiSekarang(). For
        // example, code 12 against a current 11 shows the versionName, or "Tersedia" if that name
        // is blank. A null info, or an equal or lower code, shows "Terbaru".
        SetRow(
            "Pembaruan",
            info.value?.takeIf { it.versionCode > installer.versiSekarang() }?.versionName?.ifBlank { "Tersedia" } ?: "Terbaru",
            accent = info.value?.let { it.versionCode > installer.versiSekarang() } ?: false,
            onClick = remember { { dlg.value = "update" } }
        )
        SetDivider()
        SetRow(
            "Lisensi",
            if (tier == Tier.NONE) "Belum aktif" else tier.label,
            onClick = remember { { dlg.value = "lisensi" } }
        )
        SetDivider()
        SetRow(
            "Dukung aplikasi",
            "Saweria",
            onClick = remember(ctx) {
                {
                    // The remember call is keyed on ctx, so the view-intent lambda is rebuilt if
                    // the context changes.
                    ctx.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://saweria.co/pengembang")
                        )
                    )
                }
            }
        )
    }
}
