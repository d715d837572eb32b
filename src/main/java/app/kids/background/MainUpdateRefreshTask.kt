package app.kids.background

import android.widget.Toast
import app.kid.checkForUpdate
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Network half of the manual update-check button. Re-enables the button and resets its label
 * regardless of outcome.
 *
 * Branches on result:
 *   - null      → fetch failed. Toast a network error.
 *   - !hasUpdate → already on latest. Toast "up to date".
 *   - hasUpdate → present the install dialog via showUpdateDialog.
 */
internal suspend fun MainUpdateRefreshTask(activity: MainActivity) {
    val info = withContext(Dispatchers.IO) { checkForUpdate() }
    // The button is restored after the IO fetch and before branching, so each of the three
    // outcomes re-enables it.
    activity.updateButton.isEnabled = true
    activity.updateButton.text = activity.getString(R.string.btn_check_updates)
    if (info == null) {
        Toast.makeText(activity, activity.getString(R.string.toast_network_error), Toast.LENGTH_LONG).show()
        return
    }
    if (!info.hasUpdate) {
        // info.current fills the string's placeholder.
        Toast.makeText(activity, activity.getString(R.string.toast_up_to_date, info.current), Toast.LENGTH_LONG).show()
        return
    }
    activity.showUpdateDialog(info)
}
