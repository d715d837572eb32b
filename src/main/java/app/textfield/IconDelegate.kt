package app.textfield

import android.widget.AutoCompleteTextView

interface IconDelegate {
    fun updateIcon(active: Boolean)
}

interface DropdownDelegate : IconDelegate {
    val autoComplete: AutoCompleteTextView
    var popupShowing: Boolean
}
