package io.dordelin.kids

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import app.kids.background.BreakWebChromeClient
import app.kids.background.BreakWebViewClient
import app.kids.background.CallbackDispatcher
import app.kids.background.WebMessageBridge
import java.lang.ref.WeakReference

/** The break page; in test mode (from the main screen) the break counters are left alone. */
class BreakActivity : AppCompatActivity() {
    lateinit var web: WebView
    var finished = false
    var testMode = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        testMode = intent.getBooleanExtra("test_mode", false)
        shown = WeakReference(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() {} })
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(WebMessageBridge(this), "Android")
        web.webViewClient = BreakWebViewClient(this)
        web.webChromeClient = BreakWebChromeClient(this)
        setContentView(web)
        // The page may use the camera for the workout; it loads once the permission is answered.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            loadBreakOverlay()
        } else {
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { CallbackDispatcher(this, 1).onActivityResult(it) }
                .launch(Manifest.permission.CAMERA)
        }
    }

    fun loadBreakOverlay() {
        web.loadUrl("file:///android_asset/break.html")
    }

    fun endBreak() {
        finished = true
        finish()
    }

    companion object {
        private var shown = WeakReference<BreakActivity>(null)

        /** Whether a break page is in front; BreakLauncher opens no second one meanwhile. */
        val isOpen: Boolean get() = shown.get()?.let { !it.isFinishing && it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) } == true
    }
}
