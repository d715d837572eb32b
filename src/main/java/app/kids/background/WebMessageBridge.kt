package app.kids.background

import android.content.Context
import android.os.SystemClock
import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import app.core.ElapsedClock
import app.kid.resetBreakState
import io.dordelin.kids.BreakActivity
import json.JsonArray
import json.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * JavaScript interface for the break page. Each message is a JSON object whose "type" is
 * "completed", "defer" or "parent_unlock". Malformed JSON and unknown types are ignored.
 */
internal class WebMessageBridge(private val activity: BreakActivity) {
    @JavascriptInterface
    fun onMessage(json: String) {
        // Any parse failure, of any Throwable type, drops the message without a reply.
        val msg = try {
            JsonObject(json)
        } catch (e: Throwable) {
            return
        }
        when (msg.optString("type", "")) {
            "completed" -> {
                // An absent or JSON-null "did_workout" becomes null, so the report can tell "not
                // answered" from false.
                val didWorkoutValue = if (!msg.has("did_workout") || msg.isNull("did_workout")) null else msg.optBoolean("did_workout", false)
                val duration = msg.optInt(0, "duration_sec")
                val videoKeys = msg.optJsonArray("video_keys") ?: JsonArray()
                // The report runs on IO. Reset and endBreak run only after it returns, back on the
                // lifecycle scope's main dispatcher.
                activity.lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        reportBreakCompleted(activity, didWorkoutValue, duration, videoKeys)
                    }
                    activity.resetBreakState()
                    activity.endBreak()
                }
            }
            "defer" -> {
                // Stamp break_defer_until five minutes ahead and flag the break as deferred.
                // The synced clock is used only while the last sync is under 6 hours old.
                val prefs = activity.getSharedPreferences("kid_state", Context.MODE_PRIVATE)
                // A negative bootElapsed skips the offset. Measuring the sync's age with
                // elapsedRealtime keeps it unaffected by wall-clock changes.
                val nowMs = if (ElapsedClock.bootElapsed >= 0 && SystemClock.elapsedRealtime() - ElapsedClock.bootElapsed < 21600000L) System.currentTimeMillis() - ElapsedClock.wallOffset else System.currentTimeMillis()
                prefs.edit()
                    .putLong("break_defer_until", nowMs + 300000L)
                    .putBoolean("break_deferred", true)
                    .apply()
                activity.endBreak()
            }
            "parent_unlock" -> {
                // "pin" is read only when "code" is missing or empty.
                val pin = msg.optString("code", "").ifEmpty { msg.optString("pin", "") }
                activity.runOnUiThread { handleParentUnlock(activity, pin) }
            }
        }
    }
}
