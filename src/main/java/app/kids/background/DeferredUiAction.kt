package app.kids.background

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Runnable for one of two actions, chosen by [kind]:
 *   0    — grant (when [flag] is set) or deny a WebView permission request,
 *   else — show the soft keyboard for a view.
 */
internal class DeferredUiAction private constructor(private val kind: Int, private val target: Any, private val flag: Boolean) : Runnable {
    constructor(target: View) : this(2, target, false)
    constructor(granted: Boolean, target: PermissionRequest) : this(0, target, granted)
    override fun run() {
        when (kind) {
            0 -> {
                // Grants every resource the page asked for, not a chosen subset.
                val req = target as PermissionRequest; if (flag) req.grant(req.resources) else req.deny()
            }
            else -> {
                val view = target as View
                if (flag) {
                    // Insets controller on API 30+, else one built from the hosting activity's window.
                    val controller = if (Build.VERSION.SDK_INT >= 30) {
                        ViewCompat.getWindowInsetsController(view)
                    } else {
                        // Unwraps the ContextWrapper chain to find the hosting Activity. Without
                        // one, or without a window, it falls through to the InputMethodManager.
                        run {
                            var ctx: Context? = view.context
                            while (ctx is ContextWrapper) {
                                if (ctx is Activity) return@run ctx.window?.let { WindowInsetsControllerCompat(it, view) }
                                ctx = ctx.baseContext
                            }
                            null
                        }
                    }
                    if (controller != null) {
                        controller.show(WindowInsetsCompat.Type.ime())
                        return
                    }
                }
                // The !! throws if the service is unavailable.
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
