/*
 * Runs the update check, turning any thrown exception into a failed Result; a successful Result
 * may hold null.
 */
package app.elvetec.ui

import app.elvetec.net.UpdateChecker
import app.elvetec.net.UpdateInfo

internal suspend fun checkForUpdate(): Result<UpdateInfo?> = runCatching { UpdateChecker().check() }
