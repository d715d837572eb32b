package app.kids.background

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.kids.storage.KidAgentKeyStorage
import com.journeyapps.barcodescanner.ScanIntentResult
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.BreakActivity
import io.dordelin.kids.R
import io.dordelin.kids.ScreenshotActivity
import io.dordelin.kids.ScreenshotService
import io.dordelin.kids.TasksActivity
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions

/**
 * One class backs several callback interfaces. Kind picks the branch inside the shared methods,
 * and target must match what that branch casts it to.
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int,
) : ActivityResultCallback<Any?>, Sentry.OptionsConfiguration<SentryAndroidOptions> {

    override fun onActivityResult(output: Any?) {
        when (kind) {
            0 -> {
                val result = output as ScanIntentResult?
                val activity = target as ActivationActivity
                val contents = result?.contents
                if (contents != null) {
                    // Only the text after the last '/' is kept, so a scanned link and a bare code
                    // both yield the code. For example, "x/AB12CD34" gives "AB12CD34".
                    val cleaned = contents.substringAfterLast('/')
                    // Codes shorter than 8 characters are rejected. A null scan result or null
                    // contents does nothing.
                    if (cleaned.length >= 8) {
                        KidAgentKeyStorage.storeCode(activity, cleaned)
                        activity.activate(cleaned)
                    } else {
                        activity.showError(activity.getString(R.string.parent_phone_invalid))
                    }
                }
            }
            1 -> {
                val activity = target as BreakActivity
                activity.loadBreakOverlay()
            }
            3 -> {
                val event = output as ActivityResult?
                val activity = target as ScreenshotActivity
                // A null event throws here. The service starts only for RESULT_OK with data
                // present, and the activity finishes in every case.
                if (event!!.resultCode == android.app.Activity.RESULT_OK && event.data != null) {
                    val intent = Intent(activity, ScreenshotService::class.java).apply {
                        putExtra("code", event.resultCode)
                        putExtra("data", event.data)
                    }
                    activity.startForegroundService(intent)
                }
                activity.finish()
                // Zero animations mean the activity closes with no transition.
                @Suppress("deprecation")
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                val bmp = output as Bitmap?
                val activity = target as TasksActivity
                // A screenshot is uploaded only when there is a bitmap and lastTaskId is
                // non-negative. Otherwise the activity only refreshes.
                if (bmp != null && activity.lastTaskId >= 0L) {
                    activity.uploadScreenshot(activity.lastTaskId, bmp)
                } else {
                    activity.refresh()
                }
            }
        }
    }

    override fun configure(androidOptions: SentryAndroidOptions) {
        // For this role, target must be the DSN string.
        androidOptions.dsn = target as String
        androidOptions.environment = "production"
        androidOptions.tracesSampleRate = 0.1
        // 10% of traces are sampled, and default PII is not sent.
        androidOptions.setSendDefaultPii(false)
    }
}
