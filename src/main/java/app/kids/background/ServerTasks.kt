package app.kids.background

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.BreakActivity
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.MainActivity
import io.dordelin.kids.R
import app.dispatch2.DispatchRunnable
import json.JsonArray
import json.JsonObject
import kotlinx.coroutines.Dispatchers
import results.ResultFailure
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** POSTs [body] and returns the reply's JSON; a non-2xx status throws with the server's message. */
internal fun postJson(ctx: Context, path: String, body: JsonObject): JsonObject =
    ApiClient.executeRequest(ctx, "POST", path, body).use { response ->
        val reply = runCatching { JsonObject(response.body?.string() ?: "{}") }.getOrDefault(JsonObject())
        check(response.isSuccessful) { reply.optString("error", "HTTP ${response.code}") }
        reply
    }

/** POSTs the [body] it builds off the main thread; the reply, or a ResultFailure, goes to the runnable [onUi] makes. */
internal fun postInBackground(activity: Activity, path: String, body: () -> JsonObject, onUi: (Any) -> Runnable) {
    Thread {
        val outcome: Any = runCatching { postJson(activity, path, body()) }.getOrElse { ResultFailure(it) }
        activity.runOnUiThread(onUi(outcome))
    }.start()
}

/** Exchanges an 8-9 character short code for the enrollment token. */
internal suspend fun shortcodeSuspend(activity: ActivationActivity, code: String): Result<String> = runCatching {
    postJson(activity, "/agent/shortcode", JsonObject().put(code, "code")).optString("token", "").ifEmpty { error("no token") }
}

/** Sends a prize code and toasts the server's answer. */
internal suspend fun redeemPrizeCode(activity: MainActivity, code: String) {
    val result = withContext(Dispatchers.IO) {
        runCatching { postJson(activity, "/prize/redeem", JsonObject().put(KidAgent.getAgentId(activity), "agent_id").put(code, "code")) }
    }
    val text = result.fold(
        { activity.getString(R.string.prize_redeemed, it.optInt(0, "minutes")) },
        { activity.getString(R.string.prize_failed, it.message ?: "") },
    )
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
}

/** The fused client's last location, or null when there is none within 5 s. */
suspend fun lastKnownLocation(fused: FusedLocationProviderClient): Location? = withTimeoutOrNull(5000) {
    suspendCancellableCoroutine { cont ->
        try {
            fused.lastLocation
                .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                .addOnFailureListener { if (cont.isActive) cont.resume(null) }
        } catch (e: SecurityException) {
            cont.resume(null)
        }
    }
}

/** Battery percent and, when fine location is granted, the last location. */
private suspend fun sosState(activity: Activity): Pair<Int, Location?> {
    val bm = activity.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    val location = if (granted) withContext(Dispatchers.IO) { lastKnownLocation(LocationServices.getFusedLocationProviderClient(activity)) } else null
    return battery to location
}

/** Reports the exit from lock mode after a correct PIN on the overlay. */
internal suspend fun sosSuspend(activity: KioskOverlayActivity) {
    val (battery, loc) = sosState(activity)
    runCatching { exitLockModeSuspend(activity, loc?.latitude, loc?.longitude, loc?.accuracy, battery) }
}

/** SOS from the main screen: sends location and battery, toasts, and restores the button. */
internal suspend fun SosActivationTask(main: MainActivity) {
    val (battery, loc) = sosState(main)
    val sent = withContext(Dispatchers.IO) {
        runCatching { ApiClient.sendSos(main, "SOS", loc?.latitude, loc?.longitude, loc?.accuracy, battery) }.isSuccess
    }
    Toast.makeText(main, main.getString(if (sent) R.string.kids_sos_alert_sent else R.string.toast_network_error), Toast.LENGTH_LONG).show()
    main.sosButton.isEnabled = true
    main.sosButton.text = main.getString(R.string.btn_sos)
}

/** Sends the result of a finished break. */
internal fun reportBreakCompleted(activity: BreakActivity, didWorkout: Boolean?, durationSec: Int, videoKeys: JsonArray) {
    runCatching {
        postJson(activity, "/break/completed", JsonObject().put(KidAgent.getAgentId(activity), "agent_id")
            .put(didWorkout, "did_workout").put(durationSec, "duration_sec").put(videoKeys, "video_keys"))
    }
}

/** Checks the parent PIN typed on the break page. */
internal fun handleParentUnlock(activity: BreakActivity, pin: String) = DispatchRunnable(activity, pin, 3).run()
