package app.kids.background

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.dordelin.kids.MainActivity

/**
 * Positive button of the main screen's dialogs: 0 opens the app's settings page (background
 * restrictions), 4 the device-admin settings, 5 runs the launcher it was given.
 */
class MainDialogClickListener(val target: Any, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:${activity.packageName}"))
                try { activity.startActivity(intent) } catch (_: Throwable) {}
            }
            4 -> {
                val activity = target as MainActivity
                try { activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) } catch (_: Throwable) {}
            }
            5 -> (target as () -> Unit).invoke()
        }
    }
}
