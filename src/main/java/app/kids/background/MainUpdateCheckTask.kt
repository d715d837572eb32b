package app.kids.background

import app.kid.checkForUpdate
import io.dordelin.kids.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background update check. Skips silently when no update info comes back. Shows the update
 * dialog only if an update is available and the activity isn't finishing.
 */
internal suspend fun MainUpdateCheckTask(activity: MainActivity) {
    val info = withContext(Dispatchers.IO) { checkForUpdate() }
    if (info == null) return
    // isFinishing is checked after the IO fetch, because the activity may have begun finishing
    // while it ran.
    if (info.hasUpdate) if (!activity.isFinishing) activity.showUpdateDialog(info)
}
