package app.kids.background

import android.app.Dialog
import android.view.View
import io.dordelin.kids.RewardsActivity
import io.dordelin.kids.TasksActivity

/**
 * The kind selects both the branch and the type that target is cast to. A kind paired with the
 * wrong target throws ClassCastException.
 */
class ActionClickListener(
    val target: Any,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as Dialog).dismiss()
            1 -> (target as Function0<*>).invoke()
            2 -> (target as RewardsActivity).finish()
            3 -> (target as TasksActivity).finish()
        }
    }
}
