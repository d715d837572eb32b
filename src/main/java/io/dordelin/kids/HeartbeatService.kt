package io.dordelin.kids

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.dispatch.TaskRunnable
import app.kids.background.ApiClient
import app.kids.background.KidAgent
import background.applyLimitsBody

/**
 * Foreground service on [KidApp.FG_CHANNEL_ID]. While it runs it fetches the limits from the
 * server every minute, caches and applies them.
 */
class HeartbeatService : Service() {
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val n = NotificationCompat.Builder(this, KidApp.FG_CHANNEL_ID)
            .setContentTitle(getString(R.string.notif_channel_fg_desc))
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()
        try { startForeground(7200, n) } catch (_: Throwable) {}
        Handler(Looper.getMainLooper()).post(TaskRunnable(this, 3))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (worker == null) {
            val t = Thread {
                while (worker === Thread.currentThread()) {
                    syncLimits()
                    try { Thread.sleep(60_000L) } catch (_: InterruptedException) { break }
                }
            }
            t.isDaemon = true
            worker = t
            t.start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        worker?.interrupt()
        worker = null
        super.onDestroy()
    }

    /** One fetch of the limits; failures leave the cached ones in force. */
    fun syncLimits() {
        val agentId = KidAgent.getAgentId(this) ?: return
        runCatching {
            ApiClient.executeRequest(this, "GET", "/limits?agent_id=$agentId", null).use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null) applyLimitsBody(this, body)
            }
        }
    }
}
