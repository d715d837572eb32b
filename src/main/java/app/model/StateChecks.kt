package app.model

import io.dordelin.kids.MainActivity
import security.Logger2

object StateChecks {
    /** The parent section is hidden again only while a PIN guards it. */
    fun isSatisfied(activity: MainActivity): Boolean = Logger2.isPinSet(activity)
}
