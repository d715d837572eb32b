/*
 * A button's kind number is mapped to its action on MainActivity. Kinds 0 and 9 both request the
 * next permission. Others prompt for device admin, run an update refresh in the activity's
 * lifecycle scope, clear activation, or open the PIN dialog. Others again start the break (in test
 * mode), chat, activation, rewards or tasks screens, or open an input dialog whose OK goes to
 * DialogInputClickListener. A kind not listed does nothing.
 */
package app.kids.background

import android.content.Intent
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.BreakActivity
import io.dordelin.kids.ChatActivity
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import io.dordelin.kids.RewardsActivity
import io.dordelin.kids.TasksActivity
import kotlinx.coroutines.launch

/** The main screen's buttons, one [kind] each. */
class MainClickListener(val activity: MainActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0, 9 -> activity.requestNextPermission()
            1 -> activity.promptDeviceAdmin(false)
            2 -> {
                // The button is disabled before the refresh coroutine starts, and this listener
                // never enables it again.
                activity.updateButton.isEnabled = false
                activity.lifecycleScope.launch { MainUpdateRefreshTask(activity) }
            }
            3 -> activity.startActivity(Intent(activity, BreakActivity::class.java).putExtra("test_mode", true))
            4 -> {
                // Activation is cleared first, so refreshUi(true) already draws the cleared state
                // with the parent section shown.
                KidAgent.clearActivation(activity)
                activity.refreshUi(true)
            }
            5 -> activity.showPinDialog { activity.refreshUi(true) }
            // Kind 6 takes a numeric password that is masked while typed and is handled as a PIN;
            // kind 7 takes upper-case text and is handled as a prize code.
            6 -> showInputDialog(R.string.parent_unlock_link, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, DialogInputClickListener.MODE_PIN)
            7 -> showInputDialog(R.string.btn_prize, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, DialogInputClickListener.MODE_PRIZE)
            8 -> activity.startActivity(Intent(activity, ChatActivity::class.java))
            10 -> activity.startActivity(Intent(activity, ActivationActivity::class.java))
            11 -> activity.startActivity(Intent(activity, RewardsActivity::class.java))
            12 -> activity.startActivity(Intent(activity, TasksActivity::class.java))
        }
    }

    private fun showInputDialog(title: Int, inputType: Int, mode: Int) {
        val input = EditText(activity)
        input.inputType = inputType
        input.gravity = Gravity.CENTER
        // The negative button has no listener, so it only dismisses; the typed text is read only
        // by the positive button's DialogInputClickListener.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(title))
            .setView(input)
            .setPositiveButton(activity.getString(2131820640), DialogInputClickListener(input, activity, mode))
            .setNegativeButton(activity.getString(2131820600), null)
            .create()
        // The editor-action listener needs the dialog object, so it is attached after create() and
        // before show().
        input.setOnEditorActionListener(DismissOnEditorActionListener(dialog))
        dialog.show()
    }
}
