package app.kids.background

import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import io.dordelin.kids.ActivationActivity

class ChipCheckListener(
    val target: KeyEvent.Callback,
    val kind: Int,
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(v: CompoundButton, checked: Boolean) {
        // Kind 0 drives the ActivationActivity controls.
        when (kind) {
            0 -> {
                val activity = target as ActivationActivity
                // Code entry, claim and scan are enabled only while checked. The error text is
                // hidden on every toggle.
                activity.codeInput.isEnabled = checked
                activity.claimButton.isEnabled = checked
                activity.scanButton.isEnabled = checked
                activity.errorText.visibility = View.GONE
            }
        }
    }
}
