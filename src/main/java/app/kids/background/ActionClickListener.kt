package app.kids.background

import android.app.Dialog
import android.text.method.PasswordTransformationMethod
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
            1 -> (target as W1.a_2<*>).invoke()
            2 -> (target as RewardsActivity).finish()
            3 -> (target as TasksActivity).finish()
            4 -> {
                (target as com.google.android.material.datepicker.n_2).h()
                throw NullPointerException()
            }
            5 -> { // clear the text field
                val delegate = target as w1.d_2
                delegate.i?.let { field ->
                    field.text?.clear()
                    delegate.q()
                }
            }
            6 -> (target as w1.j_2).u()
            else -> { // toggle password visibility, keeping the cursor position
                val delegate = target as w1.t_2
                delegate.f?.let { field ->
                    val pos = field.selectionEnd
                    if (field.transformationMethod is PasswordTransformationMethod) {
                        delegate.f?.transformationMethod = null
                    } else {
                        delegate.f?.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (pos >= 0) delegate.f?.setSelection(pos)
                    delegate.q()
                }
            }
        }
    }
}
