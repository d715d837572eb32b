package background

import android.content.Context
import android.content.Intent
import app.kid.addBonusMinutes
import app.kid.setAdminMode
import app.kid.setManualLock
import app.kid.snoozeLimit
import app.kids.background.ApiClient
import app.kids.background.AppLimits
import app.kids.background.DelegatingRunnable
import app.kids.background.KidAgent
import app.work2.updateWebFilter
import io.dordelin.kids.ScreenshotActivity
import json.JsonObject
import org.json.JSONObject
import java.util.concurrent.Executors

private val eventQueue = Executors.newSingleThreadExecutor()

/** Queues an event for the server; it is sent off the caller's thread, in order. */
fun enqueueEvent(ctx: Context, kind: String, payload: JSONObject) {
    val app = ctx.applicationContext ?: ctx
    eventQueue.execute(DelegatingRunnable(app, KidAgent.getAgentId(app) ?: "", kind, JsonObject(payload.toString()), 0))
}

/** Caches a limits body where AppLimits.loadCachedLimits reads it, applies it and refreshes the web filter. */
fun applyLimitsBody(ctx: Context, body: String) {
    val limits = JsonObject(body)
    ctx.getSharedPreferences("limits_cache", Context.MODE_PRIVATE).edit().putString("app_limits_body", body).apply()
    AppLimits.applyLimits(limits, setToday = true)
    updateWebFilter()
}

/** Fetches the commands waiting for this device and carries them out; the result is their count. */
fun fetchCommands(ctx: Context): Result<Int> = runCatching {
    val agentId = KidAgent.getAgentId(ctx) ?: error("not activated")
    val text = ApiClient.executeRequest(ctx, "GET", "/commands?agent_id=$agentId", null).use { response ->
        val text = response.body?.string() ?: "{}"
        check(response.isSuccessful) { "HTTP ${response.code}: $text" }
        text
    }
    val commands = JsonObject(text).optJsonArray("commands") ?: return@runCatching 0
    for (i in 0 until commands.values.size) {
        val cmd = commands.optJsonObject(i) ?: continue
        when (cmd.optString("type", "")) {
            "lock" -> {
                ctx.setManualLock(true)
                KidAgent.launchLockScreen(ctx, "manual", cmd.optString("reason", ""))
            }
            "unlock" -> ctx.setManualLock(false)
            "bonus_minutes" -> ctx.addBonusMinutes(cmd.optInt(0, "minutes"))
            "admin_mode" -> ctx.setAdminMode(cmd.optBoolean("enabled", false))
            "snooze" -> ctx.snoozeLimit(cmd.optInt(0, "minutes"))
            "limits" -> cmd.optJsonObject("limits")?.let { applyLimitsBody(ctx, it.toString()) }
            "screenshot" -> ctx.startActivity(Intent(ctx, ScreenshotActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    commands.values.size
}
