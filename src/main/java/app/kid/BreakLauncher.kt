package app.kid

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import app.kids.background.AppLimits
import io.dordelin.kids.BreakActivity

/**
 * Counts active screen time into break_active_sec while a break_schedule is enabled and opens
 * the break when the interval is used up, unless deferred, already in front or in admin mode;
 * a page left in the background is brought forward.
 */
object BreakLauncher {
    private const val TICK_MS = 60_000L
    private val handler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    fun scheduleBreaks(ctx: Context) {
        if (tick?.let { handler.hasCallbacks(it) } == true) return
        val app = ctx.applicationContext
        tick = object : Runnable {
            override fun run() {
                countAndLaunch(app)
                handler.postDelayed(this, TICK_MS)
            }
        }.also { handler.postDelayed(it, TICK_MS) }
    }

    private fun countAndLaunch(ctx: Context) {
        val sched = AppLimits.settings["break_schedule"] ?: return
        if (!sched.optBoolean("enabled", false) || ctx.isAdminMode()) return
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pm?.isInteractive == false) return
        val prefs = ctx.getSharedPreferences("kid_state", Context.MODE_PRIVATE)
        val active = prefs.getInt("break_active_sec", 0) + (TICK_MS / 1000).toInt()
        prefs.edit().putInt("break_active_sec", active).apply()
        if (active < getBreakIntervalSec(sched)) return
        if (System.currentTimeMillis() < prefs.getLong("break_defer_until", 0L) || BreakActivity.isOpen) return
        ctx.startActivity(Intent(ctx, BreakActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }
}
