package app.kids.background

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Clicks the dialog's button when the editor action fires on its input, if that button exists,
 * and always consumes the action.
 */
internal class DismissOnEditorActionListener(private val dialog: AlertDialog) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // Returns true even when there is no button, so the editor's default action never runs.
        return true
    }
}
