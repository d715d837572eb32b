package app.kids.background

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import io.dordelin.kids.MainActivity

/** Opens the screen of one setup step, chosen by [kind]; 7-9 are the setup options' buttons. */
class SettingsLauncher(val activity: MainActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        val pkg = Uri.parse("package:${activity.packageName}")
        val intent = when (kind) {
            1 -> return activity.showPinDialog { activity.continueSetup() }
            2 -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            3 -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            4 -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
            5 -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
            6 -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            7 -> return activity.requestNextPermission()
            8 -> return activity.promptDeviceAdmin(false)
            else -> return MainClickListener(activity, 3).onClick(null)
        }
        try {
            activity.startActivity(intent)
        } catch (e: Throwable) {
            Toast.makeText(activity, activity.getString(2131820873, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
