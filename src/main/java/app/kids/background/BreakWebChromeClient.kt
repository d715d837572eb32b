package app.kids.background

import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat
import io.dordelin.kids.BreakActivity

/**
 * Answers the break page's WebView permission requests on the UI thread: all requested resources
 * are granted if the app holds the CAMERA permission, otherwise the request is denied.
 */
internal class BreakWebChromeClient(private val activity: BreakActivity) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // Checked on every request, so a later change to the CAMERA permission applies to the next
        // request.
        val granted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        activity.runOnUiThread(DeferredUiAction(granted, request))
    }
}
