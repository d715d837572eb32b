/*
 * Click handler for a kiosk dialog button. It dismisses the dialog, sets
 * `PCAccessibilityService.kioskBlocked`, and opens the target. A target starting with "http" opens
 * as a web link; anything else is treated as a package name and started through its launch intent.
 * The overlay activity finishes only if the launch succeeds.
 */
package app.kids.background

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.PCAccessibilityService

class LaunchTargetListener(val dialog: Dialog, val activity: KioskOverlayActivity, val target: String?) : View.OnClickListener {
    override fun onClick(view: View?) {
        try { dialog.dismiss() } catch (_: Throwable) {}
        // `target` must be non-null when clicked, or this throws.
        val launchTarget = target!!
        // The flag is set before the launch and stays set even if the package turns out not to be
        // launchable.
        PCAccessibilityService.kioskBlocked = true
        // URL открываем в браузере, иначе это имя пакета приложения
        val intent: Intent? = if (launchTarget.startsWith("http")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(launchTarget)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            val launchIntentForPackage = activity.packageManager.getLaunchIntentForPackage(launchTarget)
            // A package with no launchable activity ends the click here, leaving the overlay open
            // with the dialog already gone.
            launchIntentForPackage?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
        }
        // `finish` runs only if `startActivity` did not throw.
        try { activity.startActivity(intent); activity.finish() } catch (_: Throwable) {}
    }
}
