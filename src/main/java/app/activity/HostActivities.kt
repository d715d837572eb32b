package app.activity

/** Work handed to the UI thread and run there by [perform]. */
fun interface DeferredAction {
    fun run()

    companion object {
        fun perform(action: DeferredAction) = action.run()
    }
}

/** A host whose options menu is rebuilt on request. */
interface MenuHostActivity {
    fun invalidateOptionsMenu()
}

/** Holds one runnable that is run once and then cleared. */
interface PendingRunnableHolder {
    var pending: Runnable?
}
