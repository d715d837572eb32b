package app.kids.background

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.kid.resetBreakState
import io.dordelin.kids.BreakActivity

/**
 * WebViewClient for BreakActivity. Its sole purpose is error resilience: a failed page load
 * must not trap the kid on the break screen with no way to continue.
 *
 * On error in the main frame, unless the activity is already finished:
 *   - Reset the break via [resetBreakState], except in test mode.
 *   - End the break.
 */
internal class BreakWebViewClient(private val activity: BreakActivity) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only react to main-frame errors; sub-resource failures are ignored.
        if (!request.isForMainFrame || activity.finished) return
        // Test mode leaves the break state untouched, but the screen still closes.
        if (!activity.testMode) activity.resetBreakState()
        activity.endBreak()
    }
}
