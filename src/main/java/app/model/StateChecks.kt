package app.model

import io.dordelin.kids.MainActivity
import security.ParentPin

object StateChecks {
    /** The parent section is hidden again only while a PIN guards it. */
    fun isSatisfied(activity: MainActivity): Boolean = ParentPin.isPinSet(activity)
}
