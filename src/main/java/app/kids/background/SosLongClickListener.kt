package app.kids.background

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import kotlinx.coroutines.launch

/**
 * Long-press handler for the SOS button. Kind 0 expects a KioskOverlayActivity and any other kind
 * expects a MainActivity.
 */
class SosLongClickListener(
    val activity: AppCompatActivity,
    val kind: Int,
) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        when (kind) {
            0 -> {
                val overlay = activity as KioskOverlayActivity
                overlay.sosButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // The button is disabled first so a second long press can't launch another alert
                // while this one runs.
                overlay.sosButton.isEnabled = false
                // Label shown before the long press, handed to the alert task
                val label = overlay.sosButton.text
                overlay.sosButton.text = overlay.getString(R.string.sos_sending)
                (overlay.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { v ->
                    try {
                        v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
                    } catch (_: Throwable) {}
                }
                // A failed send ends the task here; the app and the overlay stay.
                overlay.lifecycleScope.launch { runCatching { overlay.runSosAlert(label) } }
                // Returning true consumes the long press, so no click event follows it.
                return true
            }
            else -> {
                val main = activity as MainActivity
                main.sosButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                main.sosButton.isEnabled = false
                main.sosButton.text = main.getString(R.string.sos_sending)
                (main.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.let { v ->
                    try {
                        v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
                    } catch (_: Throwable) {}
                }
                main.lifecycleScope.launch { SosActivationTask(main) }
                return true
            }
        }
    }
}
