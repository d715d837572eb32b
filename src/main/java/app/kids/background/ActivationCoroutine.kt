/*
 * Exchanges an activation token for agent credentials and, on success, stores them and hands
 * control to the background service. The claim runs on the IO dispatcher. On success, the returned
 * fields go into the activation prefs, `setup_pending` is raised in the plain `kid_state` prefs,
 * `HeartbeatService` starts, and the activity finishes with `RESULT_OK`. On failure the activity
 * shows an error and stays open.
 */
package app.kids.background

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.edit
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.HeartbeatService
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activationSuspend(activity: ActivationActivity, token: String) {
    val model = "${Build.MANUFACTURER} ${Build.MODEL}"
    // The hostname sent to the server is the manufacturer and model joined by one space. Any
    // exception inside `claimTokenSuspend` comes back as a failed `Result`, not a throw.
    val claimResult = withContext(Dispatchers.IO) { claimTokenSuspend(activity, token, model) }
    activity.setBusy(false)
    // Missing fields in the reply are stored as an empty string or 0, so a partial reply still
    // marks the device as activated if `api_key` is present.
    claimResult.onSuccess { result ->
        KidAgent.getPrefs(activity).edit().apply {
            putString("api_key", result.optString("api_key", ""))
            putString("agent_id", result.optString("agent_id", ""))
            putString("ed25519_pubkey", result.optString("ed25519_public_key", ""))
            putLong("account_id", result.optLong("account_id", 0L))
            putLong("child_id", result.optLong("child_id", 0L))
            // Stored as the decimal string of epoch milliseconds, not as a long.
            putString("claimed_at", System.currentTimeMillis().toString())
            // The one-time magic token is dropped once it has been exchanged.
            remove("magic_token")
            apply()
        }
        KidAgent.getPrefs(activity).edit().remove("magic_token").apply()
        activity.getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit { putBoolean("setup_pending", true) }
        activity.startForegroundService(Intent(activity, HeartbeatService::class.java))
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
    // A non-2xx reply reaches here with a message such as "HTTP 403: <body>"; only a null message
    // falls back to the generic activation error.
    claimResult.onFailure { activity.showError(it.message ?: activity.getString(R.string.error_activation)) }
}
