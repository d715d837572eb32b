package app.core

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/**
 * The device clock as corrected by the last server sync, and today's usage per app.
 * [bootElapsed] is the elapsedRealtime of that sync (-1 before one), [wallOffset] how far the
 * device's wall clock ran ahead of the server's then.
 */
object ElapsedClock {
    @Volatile var bootElapsed: Long = -1L
    @Volatile var wallOffset: Long = 0L

    private fun nowMs(): Long =
        if (bootElapsed >= 0 && SystemClock.elapsedRealtime() - bootElapsed < 6 * 3_600_000L) System.currentTimeMillis() - wallOffset
        else System.currentTimeMillis()

    fun today(): LocalDate = Instant.ofEpochMilli(nowMs()).atZone(ZoneId.systemDefault()).toLocalDate()

    /** Seconds in the foreground since the start of [now]'s day, by package. */
    fun usageByApp(ctx: Context, now: Date): Map<String, Long> {
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return emptyMap()
        val start = Instant.ofEpochMilli(now.time).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val result = HashMap<String, Long>()
        try {
            for (s in usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now.time) ?: emptyList()) {
                if (s.lastTimeUsed < start) continue
                result[s.packageName] = (result[s.packageName] ?: 0L) + s.totalTimeInForeground / 1000
            }
        } catch (_: SecurityException) {}
        return result
    }
}
