package launchers

import android.app.Activity
import android.content.Intent

/** Starts the VpnService consent [intent]; the activity gets its answer as request 7010. */
class VpnLauncher(val activity: Activity, val intent: Intent, val kind: Int) : () -> Unit {
    override fun invoke() {
        activity.startActivityForResult(intent, 7010)
    }
}
