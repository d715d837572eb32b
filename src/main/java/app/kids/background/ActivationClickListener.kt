package app.kids.background

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanOptions
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.R
import kotlinx.coroutines.launch

class ActivationClickListener(
    val activity: ActivationActivity,
    val kind: Int,
) : View.OnClickListener {

    /**
     * Kinds 0 and 1 switch between the welcome and activation steps. Kind 2 submits the typed
     * code, and any other kind opens the scanner.
     */
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                activity.stepWelcome.visibility = View.GONE
                activity.stepActivation.visibility = View.VISIBLE
            }
            1 -> {
                activity.stepActivation.visibility = View.GONE
                activity.stepWelcome.visibility = View.VISIBLE
            }
            2 -> {
                val raw = activity.codeInput.text.toString().trim().uppercase()
                // For example, " ab12 cd34 " becomes "AB12CD34".
                val code = raw.replace(" ", "")
                if (code.isEmpty()) {
                    activity.showError(activity.getString(R.string.activation_code_required))
                } else if (code.length == 8 || code.length == 9) {
                    activity.lifecycleScope.launch { activationRequestSuspend(activity, code) }
                } else {
                    activity.activate(code)
                }
            }
            else -> {
                val options = ScanOptions()
                    .setPrompt(activity.getString(R.string.activation_scan_prompt))
                    .setBeepEnabled(true)
                    .setBarcodeImageEnabled(false)
                    .setOrientationLocked(true)
                activity.scanLauncher.launch(options)
            }
        }
    }
}
