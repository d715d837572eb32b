/*
 * Posts the token, the persistent machine uid, the device model and the platform name to
 * `/agent/claim`, and returns the parsed JSON reply wrapped in a `Result`.
 */
package app.kids.background

import io.dordelin.kids.ActivationActivity
import json.JsonObject

internal suspend fun claimTokenSuspend(activity: ActivationActivity, token: String, model: String): Result<JsonObject> = runCatching {
    val body = JsonObject().apply {
        // `put` takes the value first and the key second.
        put(token, "token")
        put(KidAgent.getMachineUid(activity), "machine_uid")
        put(model, "hostname")
        put("android", "platform")
    }
    ApiClient.executeRequest(activity, "POST", "/agent/claim", body).use { response ->
        val text = response.body?.string() ?: "{}"
        // A non-success status throws here with the code and the body text; `runCatching` turns
        // that into a failed `Result`.
        check(response.isSuccessful) { "HTTP ${response.code}: $text" }
        JsonObject(text)
    }
}
