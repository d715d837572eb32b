/*
 * Handles push traffic. A data message with kind "command_ready" fetches pending commands and,
 * when that succeeds, starts HeartbeatService as a foreground service. A new push token is stored
 * under pc_kid_fcm and also queued as an fcm_token event.
 */
package io.dordelin.kids

import android.content.Context
import android.content.Intent
import background.enqueueEvent
import background.fetchCommands
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class KidFcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] == "command_ready") {
            val got = fetchCommands(applicationContext).getOrNull()
            // A failed fetch yields null and starts nothing.
            if (got != null) startForegroundService(Intent(this, HeartbeatService::class.java))
        }
    }

    override fun onNewToken(token: String) {
        getSharedPreferences("pc_kid_fcm", Context.MODE_PRIVATE)
            .edit().putString("token", token).apply()
        enqueueEvent(this, "fcm_token", JSONObject().apply { put("token", token) })
    }
}
