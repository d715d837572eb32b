/*
 * Handles the confirm button of two main-screen input dialogs, chosen by mode. MODE_PIN passes the
 * raw text to ParentPin.unlockWithCode and reacts to the returned state, while any other mode
 * redeems the trimmed text as a prize code on the activity's lifecycle scope.
 */
package app.kids.background

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import security.ParentPin
import kotlinx.coroutines.launch

internal class DialogInputClickListener(private val input: EditText, private val activity: MainActivity, private val mode: Int) : DialogInterface.OnClickListener {
    companion object {
        const val MODE_PIN = 0
        const val MODE_PRIZE = 1
    }
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            MODE_PIN -> {
                val result = ParentPin.unlockWithCode(activity, input.text.toString())
                // A locked result toasts the remaining seconds by integer division, at least 1;
                // untilMs 2500 ms ahead shows 2.
                when (result) {
                    ProtectionState.UNLOCKED -> activity.refreshUi(true)
                    ProtectionState.PENDING -> Toast.makeText(activity, activity.getString(R.string.toast_parent_request_sent), Toast.LENGTH_SHORT).show()
                    is LockedUntilState -> Toast.makeText(activity, activity.getString(R.string.toast_locked_after_attempts, ((result.untilMs - System.currentTimeMillis()) / 1000).coerceAtLeast(1L)), Toast.LENGTH_LONG).show()
                }
            }
            else -> {
                // Unlike the PIN, the prize code is trimmed, and a blank one is dropped without
                // feedback.
                val code = input.text.toString().trim()
                if (code.isNotEmpty()) activity.lifecycleScope.launch { redeemPrizeCode(activity, code) }
            }
        }
    }
}
