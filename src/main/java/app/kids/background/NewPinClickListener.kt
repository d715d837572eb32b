package app.kids.background

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import security.ParentPin

/**
 * Confirm button for the "new PIN" input dialog. Accepts only 4-12 digits and stores the PIN.
 *
 * The optional [callback] runs after the PIN is saved; without one the UI is refreshed.
 * Exceptions from storePin or from the follow-up step are surfaced via Toast.
 */
internal class NewPinClickListener(private val input: EditText, private val activity: MainActivity, private val callback: (() -> Unit)?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val value = input.text.toString()
        // Char.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. Length is checked in
        // characters.
        if (value.length in 4..12 && value.all { it.isDigit() }) {
            try {
                ParentPin.storePin(activity, value)
                Toast.makeText(activity, activity.getString(R.string.toast_pin_set), Toast.LENGTH_SHORT).show()
            } catch (storeError: Exception) {
                Toast.makeText(activity, activity.getString(R.string.toast_pin_error, storeError.message), Toast.LENGTH_LONG).show()
                // A failed store skips both the callback and the UI refresh.
                return
            }
            // Errors from this point are reported after the PIN is already stored.
            try {
                if (callback != null) {
                    callback.invoke()
                } else {
                    activity.refreshUi(true)
                }
            } catch (callbackError: Exception) {
                Toast.makeText(activity, activity.getString(R.string.toast_pin_error, callbackError.message), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.toast_pin_invalid), Toast.LENGTH_LONG).show()
        }
    }
}
