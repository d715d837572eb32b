package app.kids.background

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.kid.snoozeLimit
import app.kids.kiosk.KioskState
import app.kids.pin.PinManager
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.R
import kotlinx.coroutines.launch

class PinConfirmClickListener(
    val activity: KioskOverlayActivity,
    val input: EditText,
    val dialog: Dialog,
    val errorView: TextView,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (val result = PinManager.verifyPin(activity, input.text.toString())) {
            // A correct PIN turns the kiosk off and calls snoozeLimit with 60. A failure while
            // dismissing the dialog is ignored so finish() still runs.
            VerifyResult.ACCEPTED -> {
                KioskState.setActive(activity, false)
                activity.snoozeLimit(60)
                activity.lifecycleScope.launch { overlayDismissSuspend(activity) }
                Toast.makeText(activity, activity.getString(R.string.overlay_pin_ok), Toast.LENGTH_SHORT).show()
                runCatching { dialog.dismiss() }
                activity.finish()
            }
            VerifyResult.WRONG_PIN -> {
                errorView.visibility = View.VISIBLE
                errorView.text = activity.getString(R.string.overlay_pin_wrong)
                // The input is cleared so the next attempt starts empty.
                input.text?.clear()
            }
            is VerifyResult.RateLimited -> {
                val now = System.currentTimeMillis()
                // The remaining wait is rounded down to whole seconds with a minimum of 1. For
                // example, 2_500 ms left shows 2 and 300 ms shows 1.
                val remainingSec = ((result.untilMs - now) / 1000).coerceAtLeast(1)
                errorView.visibility = View.VISIBLE
                errorView.text = activity.getString(R.string.overlay_pin_rate_limited, remainingSec)
            }
        }
    }
}
