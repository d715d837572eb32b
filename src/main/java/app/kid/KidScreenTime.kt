/*
 * Decides whether the child's device should be locked and supplies the numbers behind that
 * decision, alongside update download and install helpers and text-view, font-file and shape
 * utilities. Screen-time state sits in SharedPreferences and is read against AppLimits settings
 * and the time ElapsedClock provides. Daily values such as bonus minutes, admin mode and the grace
 * minutes are not reset by a scheduled job; they lapse when a stored date string no longer equals
 * getTodayString. isLocked combines snooze, admin mode, the schedule window, the daily limit and
 * the manual lock, and some readers write back, clearing an expired manual lock or admin mode.
 * enqueueUpdateDownload, getDownloadedApk and buildInstallIntent share one fixed APK path, and the
 * file-level Suppress lets throwIfFailure and wrapFailure reach the standard library's internal
 * Result.Failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.kid

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.icu.text.DecimalFormatSymbols
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.os.StrictMode
import android.os.SystemClock
import android.text.InputType
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.view.ViewParent
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.core.content.FileProvider
import androidx.core.text.PrecomputedTextCompat
import androidx.core.util.Preconditions
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import app.core.ElapsedClock
import app.kids.background.ApiClient
import app.kids.background.AppLimits
import app.kids.background.UpdateInfo
import app.loader.LoadedData
import app.widget.LoaderCallback
import com.google.android.material.shape.CornerTreatment
import io.dordelin.kids.R
import json.JsonArray
import json.JsonObject
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.internal.concurrent.Task
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.concurrent.TaskRunner
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Учёт экранного времени на устройстве ребёнка: дневные лимиты, бонусы, паузы,
 * расписание, режим администратора и проверка обновлений.
 * Состояние хранится в SharedPreferences "kid_state".
 */
abstract class KidScreenTime : LoaderCallback {
    /**
     * Result hooks for subclasses: loading ends in onLoaded or onFailed, and font lookup ends in
     * onFontRetrieved or onFontRetrievalFailed.
     */
    abstract fun onFailed(error: Throwable)

    abstract fun onFontRetrievalFailed(reason: Int)

    abstract fun onFontRetrieved(typeface: Typeface, fontResolvedSynchronously: Boolean)

    abstract fun onLoaded(data: LoadedData)
}

/**
 * If a Result stored as Any? holds a Result.Failure, its exception is rethrown; any other value,
 * null included, passes silently.
 */
fun throwIfFailure(value: Any?) { if (value is Result.Failure) throw value.exception }
/**
 * Builds the internal failure box directly, so the value returned here is exactly what
 * throwIfFailure recognises.
 */
internal fun wrapFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

/**
 * Date key for every once-a-day value in kid_state, namely bonus, admin mode and grace minutes; a
 * stored date that differs from this string makes that value count as stale.
 */
fun getTodayString(): String = ElapsedClock.today().toString()

/**
 * Snooze and admin mode override every lock reason; otherwise any one of the schedule window, a
 * reached daily limit or a manual lock locks the device. The manual lock is only consulted when
 * the limit is not reached, and that check may clear an expired lock as a side effect.
 */
fun Context.isLocked(): Boolean {
    if (isLimitSnoozed()) return false
    if (isAdminMode()) return false
    val inBlockedSchedule = getCurrentScheduleSlot().first
    return isDailyLimitReached() || isManualLockActive() || inBlockedSchedule
}

fun Context.isLimitSnoozed(): Boolean {
    // Current time in ms: if ElapsedClock.bootElapsed is non-negative and less than 6 hours
    // (21,600,000 ms) of elapsed realtime have passed since it, wall time minus
    // ElapsedClock.wallOffset is used; otherwise raw System.currentTimeMillis() is used. The same
    // expression recurs below.
    val nowMs = ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis()
    val until = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
        .getLong("limit_snooze_until", 0L)
    // Snooze is active strictly before the stored deadline; a missing key reads as 0, which any
    // current time has already passed.
    return nowMs < until
}

/** Сбросить счётчики паузы и запомнить момент возобновления. */
fun Context.resetBreakState() {
    // Same clock choice as in isLimitSnoozed.
    val nowMs = ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis()
    // All break counters and the defer deadline return to zero in one editor, so
    // getBreakRemainingSec sees the full interval again; apply() writes asynchronously, but the
    // in-memory preferences change at once.
    getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit()
        .putInt("break_active_sec", 0)
        .putInt("break_idle_sec", 0)
        .putBoolean("break_warned", false)
        .putBoolean("break_deferred", false)
        .putLong("break_defer_until", 0L)
        .putLong("break_resume_at", nowMs)
        .apply()
}

/** Чередует символы двух строк; первая длиннее второй не более чем на один символ. */
fun interleave(first: String, second: String): String {
    // Example: "abc" and "de" give "adbec", and "ab" and "cd" give "acbd". A second string longer
    // than the first, or a first string longer by two or more, is rejected here.
    val diff = first.length - second.length
    if (diff < 0 || diff > 1) {
        throw IllegalArgumentException("Invalid input received")
    }
    val builder = StringBuilder(first.length + second.length)
    for (i in first.indices) {
        builder.append(first[i])
        // Only false on the last index, when the first string is one character longer.
        if (second.length > i) {
            builder.append(second[i])
        }
    }
    return builder.toString()
}

fun mmap(context: Context, uri: Uri): MappedByteBuffer? = try {
    // Null when the resolver yields no descriptor or an IOException occurs. The buffer maps the
    // whole file read-only and stays usable after the stream and channel close, because a Java
    // mapping does not depend on its channel.
    context.contentResolver.openFileDescriptor(uri, "r", null)?.use { descriptor ->
        FileInputStream(descriptor.fileDescriptor).use { stream ->
            val channel = stream.channel
            channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size())
        }
    }
} catch (e: IOException) {
    null
}

/**
 * Only the exact uppercase GET and HEAD are excluded; every other method string, including
 * lowercase "get", counts as allowing a body.
 */
fun permitsRequestBody(method: String): Boolean = method != "GET" && method != "HEAD"

fun View.setViewTreeOnBackPressedDispatcherOwner(onBackPressedDispatcherOwner: OnBackPressedDispatcherOwner) {
    // The owner is kept only as a view tag under this id, so lookups must use the same id on this
    // view.
    setTag(2131296796, onBackPressedDispatcherOwner)
}

fun setFirstBaselineToTopHeight(view: TextView, firstBaselineToTopHeight: Int) {
    Preconditions.checkArgumentNonnegative(firstBaselineToTopHeight)
    // API 28 and later do this natively; below that the effect is emulated with top padding.
    if (Build.VERSION.SDK_INT >= 28) {
        view.setFirstBaselineToTopHeight(firstBaselineToTopHeight)
        return
    }
    val fontMetrics = view.paint.fontMetricsInt
    // top and ascent are negative offsets above the baseline, so the padding is the requested
    // height plus that offset, e.g. 40 + (-30) = 10 px. A request that is not larger than the
    // offset leaves the padding unchanged.
    val fontMetricsTop = if (view.includeFontPadding) fontMetrics.top else fontMetrics.ascent
    if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
        view.setPadding(view.paddingLeft, firstBaselineToTopHeight + fontMetricsTop, view.paddingRight, view.paddingBottom)
    }
}

fun setLastBaselineToBottomHeight(view: TextView, lastBaselineToBottomHeight: Int) {
    Preconditions.checkArgumentNonnegative(lastBaselineToBottomHeight)
    val fontMetrics = view.paint.fontMetricsInt
    // bottom and descent are positive offsets below the baseline, so the bottom padding is the
    // request minus the offset, e.g. 20 - 8 = 12 px. There is no native branch here; padding is
    // used on every API level.
    val fontMetricsBottom = if (view.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
    if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, lastBaselineToBottomHeight - fontMetricsBottom)
    }
}

fun setLineHeight(view: TextView, lineHeight: Int) {
    Preconditions.checkArgumentNonnegative(lineHeight)
    // With a null argument, getFontMetricsInt returns the font's recommended line spacing. The
    // difference becomes extra spacing, e.g. 24 - 19 adds 5 px, and a smaller request gives
    // negative spacing.
    val fontHeight = view.paint.getFontMetricsInt(null)
    if (lineHeight != fontHeight) {
        view.setLineSpacing((lineHeight - fontHeight).toFloat(), 1.0f)
    }
}

fun setParentAbsoluteElevation(view: View, drawable: MaterialShapeDrawable) {
    // Sums the elevation of every View ancestor, not of the view itself, and stops at the first
    // parent that is not a View. Nothing happens unless the drawable's elevation overlay is
    // enabled.
    if (drawable.isElevationOverlayEnabled) {
        var parent: ViewParent? = view.parent
        var absoluteElevation = 0.0f
        while (parent is View) {
            absoluteElevation += ViewCompat.getElevation(parent)
            parent = parent.parent
        }
        drawable.setParentAbsoluteElevation(absoluteElevation)
    }
}

fun Context.snoozeLimit(minutes: Int) {
    // Same clock choice as in isLimitSnoozed.
    val nowMs = ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis()
    // The new deadline replaces any earlier one, even a later one. Minutes are multiplied as Long,
    // e.g. 15 gives now + 900,000 ms.
    getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit()
        .putLong("limit_snooze_until", nowMs + minutes * 60_000L)
        .apply()
}

fun Context.setManualLock(locked: Boolean) {
    // Unlocking also removes manual_lock_until; locking leaves any stored deadline in place.
    getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit()
        .putBoolean("manual_lock", locked)
        .apply { if (!locked) remove("manual_lock_until") }
        .apply()
}

fun Context.isManualLockActive(): Boolean {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    // A deadline of 0 means the lock has no expiry.
    if (!prefs.getBoolean("manual_lock", false)) return false
    val until = prefs.getLong("manual_lock_until", 0L)
    val nowMs = ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis()
    // An expired lock is switched off and its deadline removed right here, so later reads see the
    // device unlocked without a separate timer.
    if (until > 0 && nowMs >= until) {
        setManualLock(false)
        return false
    }
    return true
}

fun Context.setAdminMode(enabled: Boolean) {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    if (enabled) {
        // Snapshots today's used minutes and the date, so that turning admin mode off can measure
        // how much was used in between.
        prefs.edit()
            .putBoolean("admin_mode", true)
            .putInt("admin_used_at_start", getUsedMinutesToday())
            .putString("admin_date", getTodayString())
            .apply()
    } else {
        // Only a session started today is credited. The minutes used since the snapshot are added
        // as bonus, which raises the daily limit by the same amount: 40 at start and 55 now gives
        // 15 bonus minutes. A missing snapshot defaults to the current count, so the delta is 0.
        if (prefs.getBoolean("admin_mode", false) && prefs.getString("admin_date", "") == getTodayString()) {
            val delta = getUsedMinutesToday() - prefs.getInt("admin_used_at_start", getUsedMinutesToday())
            if (delta > 0) addBonusMinutes(delta)
        }
        prefs.edit().putBoolean("admin_mode", false).apply()
    }
}

fun Context.isAdminMode(): Boolean {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("admin_mode", false)) return false
    // Admin mode lapses when the date changes, and the flag is also cleared in storage, so a later
    // setAdminMode(false) credits no bonus for that session.
    if (prefs.getString("admin_date", "") != getTodayString()) {
        prefs.edit().putBoolean("admin_mode", false).apply()
        return false
    }
    return true
}

fun Context.isGrace5Used(): Boolean {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    // Both the date and the flag must match; a flag left over from an earlier day reads as unused.
    return prefs.getString("grace5_date", "") == getTodayString() && prefs.getBoolean("grace5_used", false)
}

fun Context.useGrace5(): Boolean {
    // At most once per day; the 5 bonus minutes are added before the used marker is written.
    if (isGrace5Used()) return false
    addBonusMinutes(5)
    getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit()
        .putString("grace5_date", getTodayString())
        .putBoolean("grace5_used", true)
        .apply()
    return true
}

fun Context.getBonusMinutesToday(): Int {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    // Bonus minutes belong to one date only; a stale date reads as 0 without rewriting storage.
    if (prefs.getString("bonus_date", "") != getTodayString()) return 0
    return prefs.getInt("bonus_min", 0)
}

fun Context.getRemainingLimitMinutes(): Int {
    val limit = getDailyLimitMin()
    // Returns 0 both when no limit is configured and when the limit is used up; otherwise it is
    // the limit including bonus minus the minutes used, never below 0.
    if (limit <= 0) return 0
    return (limit - getUsedMinutesToday()).coerceAtLeast(0)
}

/**
 * Rounds to the nearest unit and right-aligns the result in six characters; seconds get a trailing
 * space so they line up with ms and µs. For example, 1,500,000 gives "  2 ms", -1,500,000 gives "
 * -2 ms", 999,499 gives "999 µs", and 999,500 already switches to "  1 ms".
 */
fun formatDuration(nanos: Long): String = String.format("%6s", when {
    nanos <= -999_500_000 -> "${(nanos - 500_000_000) / 1_000_000_000} s "
    nanos <= -999_500     -> "${(nanos - 500_000) / 1_000_000} ms"
    nanos <= 0            -> "${(nanos - 500) / 1_000} µs"
    nanos <  999_500      -> "${(nanos + 500) / 1_000} µs"
    nanos <  999_500_000  -> "${(nanos + 500_000) / 1_000_000} ms"
    else                  -> "${(nanos + 500_000_000) / 1_000_000_000} s "
})

fun Context.getUsedMinutesToday(): Int {
    // Excluded names are checked against the lowercased package, so only lowercase entries in that
    // set can match; this app's own package never counts.
    val excluded = AppLimits.excludedFromTotal
    val counted = ElapsedClock
        .usageByApp(this, Date())
        .mapNotNull { (pkg, sec) ->
            if (pkg.lowercase() == packageName.lowercase()) return@mapNotNull null
            if (pkg.lowercase() in excluded) return@mapNotNull null
            pkg to sec
        }
    // Seconds are summed across apps before flooring to minutes: 100 + 50 + 30 s gives 3 minutes,
    // whereas flooring per app would give 1.
    val countedMin = (counted.sumOf { it.second.toLong() } / 60).toInt()
    // Берём максимум из локального и общего счёта — не занижаем результат.
    val sharedSec = if (AppLimits.today == getTodayString()) {
        // Используем sharedSpentSec только если он уже был синхронизирован сегодня
        AppLimits.sharedSpentSec
    } else -1
    // A shared count from another day, or a negative one, is ignored; otherwise the larger count
    // wins, e.g. 12 local minutes against 900 shared seconds gives 15.
    return if (sharedSec >= 0) maxOf(countedMin, sharedSec / 60) else countedMin
}

/** Returns today's configured limit for the current weekday, or 0 if not set. */
fun getWeekdayLimitMin(): Int {
    // Limits sit under weekday_limits.limits, keyed by the strings "0" (Monday) through "6"
    // (Sunday). A missing section gives 0, which means no limit, and negative values are clamped
    // to 0.
    val weekdayLimits = AppLimits.settings["weekday_limits"] ?: return 0
    val limits = weekdayLimits.optJsonObject("limits") ?: return 0
    return limits.optInt(0, (ElapsedClock.today().dayOfWeek.value - 1).toString()).coerceAtLeast(0)
}

fun Context.getDailyLimitMin(): Int {
    val base = getWeekdayLimitMin()
    // Bonus minutes only extend an existing limit; without a weekday limit the day stays
    // unlimited. For example, a base of 60 with 15 bonus gives 75.
    if (base <= 0) return 0
    return (base + getBonusMinutesToday()).coerceAtLeast(0)
}

fun Context.isDailyLimitReached(): Boolean {
    // Without a weekday limit, the limit is never reached; otherwise it is reached once used
    // minutes meet the limit including bonus, e.g. 75 used of 75.
    if (getWeekdayLimitMin() <= 0) return false
    return getUsedMinutesToday() >= getDailyLimitMin()
}

fun Context.addBonusMinutes(minutes: Int) {
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    // The counter restarts from 0 on a new day and is stamped with today's date so that
    // getBonusMinutesToday accepts it; negative minutes are added as given.
    val current = if (prefs.getString("bonus_date", "") == getTodayString()) {
        prefs.getInt("bonus_min", 0)
    } else 0
    prefs.edit()
        .putString("bonus_date", getTodayString())
        .putInt("bonus_min", current + minutes)
        .apply()
}

// Расписание — текущий активный слот (иконка + название).
fun getCurrentScheduleSlot(): Pair<Boolean, String> {
    // Missing settings mean that no slot is active.
    val schedule = AppLimits.settings["schedule_slots"] ?: return Pair(false, "")
    val slots = schedule.optJsonArray("slots") ?: return Pair(false, "")
    // The time of day uses the same clock choice as isLimitSnoozed, in the device time zone, while
    // the weekday comes from ElapsedClock.today().
    val now = Instant.ofEpochMilli(ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis())
        .atZone(ZoneId.systemDefault())
        .toLocalTime()
    val nowMin = now.hour * 60 + now.minute
    val dow = ElapsedClock.today().dayOfWeek.value - 1 // 0=Пн..6=Вс
    // Slots are checked in order and the first active match wins, so overlapping slots resolve to
    // the earlier one.
    for (i in 0 until slots.values.size) {
        val s = slots.optJsonObject(i) ?: continue
        if (!s.optBoolean("active", false)) continue
        val days = s.opt("days")
        // A null, "all" or JSON-null days value, or any unrecognised type, matches every day.
        // "weekdays" covers 0-4 and "weekend" covers 5-6. An array matches when one of its numbers
        // equals today's index; entries that are not numbers count as -1.
        val dayMatch = when {
            days == null || days == "all" || days == JsonObject.NULL -> true
            days == "weekdays" -> dow <= 4
            days == "weekend" -> dow >= 5
            days is JsonArray -> (0 until days.values.size).any { (days.optNumber(it)?.toInt() ?: -1) == dow }
            else -> true
        }
        if (!dayMatch) continue
        // A slot whose from or to time cannot be parsed is skipped rather than ending the search.
        val from = parseTimeOfDay(s.optString("from", "")) ?: continue
        val to = parseTimeOfDay(s.optString("to", "")) ?: continue
        // Equal times form an empty window that never matches. Windows are half-open, so
        // 09:00-12:00 covers minutes 540 through 719. When from is later than to, the window
        // crosses midnight: 22:00-07:00 matches 23:30 (1410 >= 1320) and 06:59 (419 < 420).
        if (from != to) {
            val inWindow = if (from < to) nowMin in from until to else nowMin >= from || nowMin < to
            if (inWindow) {
                val emoji = s.optString("icon", "")
                val title = s.optString("label", "")
                // Trimming leaves just the other part when the icon or the label is empty.
                val label = "$emoji $title".trim()
                return Pair(true, label)
            }
        }
    }
    return Pair(false, "")
}

/** Разбирает время "ЧЧ:ММ" в минуты от начала суток; null, если разобрать не удалось. */
fun parseTimeOfDay(s: String?): Int? {
    // A colon is required, extra parts are ignored, and no range is enforced. For example, "7:05"
    // gives 425, "07:30:15" gives 450 and "25:99" gives 1599, while "7:" fails in toInt and yields
    // null.
    if (s.isNullOrBlank() || !s.contains(':')) return null
    return try {
        val parts = s.split(':')
        parts[0].trim().toInt() * 60 + parts[1].trim().toInt()
    } catch (_: Exception) { null }
}

/** Остаток времени до следующей паузы. */
fun Context.getBreakRemainingSec(): Int? {
    // Null means no break countdown applies: admin mode is on, break settings are missing, or
    // breaks are disabled.
    if (isAdminMode()) return null
    val sched = AppLimits.settings["break_schedule"] ?: return null
    if (!sched.optBoolean("enabled", false)) return null
    val intervalSec = getBreakIntervalSec(sched)
    val prefs = getSharedPreferences("kid_state", Context.MODE_PRIVATE)
    // Active seconds count toward the interval; an interval of 1800 s with 1700 s active leaves
    // 100 s.
    var activeSec = intervalSec - prefs.getInt("break_active_sec", 0)
    val deferUntil = prefs.getLong("break_defer_until", 0L)
    // Same clock choice as in isLimitSnoozed. A deferral further away than the active remainder
    // replaces it, so a deadline 300 s ahead turns 100 into 300; a past deadline gives a negative
    // value and has no effect.
    val deferSec = ((deferUntil - (ElapsedClock.bootElapsed
        .takeIf { it >= 0 && SystemClock.elapsedRealtime() - it < 6 * 3_600_000L }
        ?.let { System.currentTimeMillis() - ElapsedClock.wallOffset }
        ?: System.currentTimeMillis())) / 1000L).toInt()
    if (deferSec > activeSec) activeSec = deferSec
    // Clamped so that an overrun interval reports 0 rather than a negative count.
    return activeSec.coerceAtLeast(0)
}

/** Интервал паузы в секундах (минимум 1 мин). */
fun getBreakIntervalSec(sched: JsonObject): Int {
    // optInt receives 30 and the key, and its result is raised to at least 1, so the shortest
    // interval is 60 s.
    val intervalMin = sched.optInt(30, "interval_min").coerceAtLeast(1)
    return intervalMin * 60
}

fun File.verifySha256(expected: String): Boolean = try {
    // Streams the file in 64 KiB chunks, so large files are not read into memory at once.
    val md = MessageDigest.getInstance("SHA-256")
    inputStream().use { input ->
        val buf = ByteArray(65536); var n: Int
        while (input.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
    }
    // Compares the lowercase hex digest with the trimmed expected value, ignoring case; any
    // failure, such as a missing file, gives false instead of throwing.
    md.digest().joinToString("") { "%02x".format(it) }.equals(expected.trim(), ignoreCase = true)
} catch (_: Throwable) { false }

/**
 * Only reorders the arguments for TextViewCompat.
 */
fun wrapCustomSelectionActionModeCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? =
    TextViewCompat.wrapCustomSelectionActionModeCallback(view, callback)

fun log(task: Task, queue: TaskQueue, message: String) {
    // The message is left-aligned in 22 characters so that task names line up, and it is logged at
    // FINE level on the task runner's logger.
    TaskRunner.logger.fine(queue.name + " " + String.format("%-22s", message) + ": " + task.name)
}

fun checkForUpdate(): UpdateInfo? {
    // Trailing slashes are trimmed from the base URL so the path is not joined with a double
    // slash; the version sent in the query is fixed.
    val url = ApiClient.baseUrl.trimEnd('/') + "/check_update?platform=kid&current_version=0.10.0"
    val request = Request.Builder().url(url).build()
    return try {
        // This is a blocking call on a new client, so on Android it must run off the main thread.
        // Non-2xx responses, a missing body and any exception, including a JSON parse error, all
        // give null.
        OkHttpClient().newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = JsonObject(body)
            UpdateInfo(
                hasUpdate = json.optBoolean("has_update", false),
                latest = json.optString("latest", ""),
                current = json.optString("current", ""),
                apkUrl = json.optString("apk_url", ""),
                sizeBytes = json.optLong("size", 0L),
                sha256 = json.optString("sha256", ""),
                versionCode = json.optInt(0, "version_code"),
            )
        }
    } catch (_: Throwable) { null }
}

fun closeQuietly(closeable: Closeable?) {
    if (closeable != null) {
        try {
            // Only IOException is swallowed; other exceptions from close still propagate.
            closeable.close()
        } catch (e: IOException) {
            // ошибка закрытия не важна
        }
    }
}

fun copyResourceToFile(file: File, resources: Resources, resourceId: Int): Boolean {
    var stream: InputStream? = null
    try {
        // A missing resource throws from openRawResource; the finally block still runs
        // closeQuietly, which accepts the null stream.
        stream = resources.openRawResource(resourceId)
        return copyToFile(file, stream)
    } finally {
        closeQuietly(stream)
    }
}

fun copyToFile(file: File, input: InputStream): Boolean {
    // Disk writes are allowed for this thread only during the copy; the previous policy is
    // restored in finally, even on failure.
    val policy = StrictMode.allowThreadDiskWrites()
    var output: FileOutputStream? = null
    try {
        // Opens in overwrite mode, so earlier content is replaced rather than appended to. The
        // input stream is not closed here; the caller owns it.
        output = FileOutputStream(file, false)
        val buffer = ByteArray(1024)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
        }
        return true
    } catch (e: IOException) {
        Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
        // An IOException becomes false with a log line; other exceptions still propagate after the
        // finally block.
        return false
    } finally {
        closeQuietly(output)
        StrictMode.setThreadPolicy(policy)
    }
}

/**
 * Family 0 is rounded and 1 is cut; any other value falls back to rounded instead of failing.
 */
fun createCornerTreatment(cornerFamily: Int): CornerTreatment = when (cornerFamily) {
    0 -> RoundedCornerTreatment()
    1 -> CutCornerTreatment()
    else -> RoundedCornerTreatment()
}

fun Context.getDownloadedApk(): File? {
    val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "")
    val f = File(dir, "parentcontrol-kid-update.apk")
    // An empty file counts as absent, so a zero-length file is never offered for install.
    return if (f.exists() && f.length() > 0) f else null
}

/**
 * Matching is exact and case-sensitive; an unknown name throws IOException rather than returning a
 * default.
 */
@Throws(IOException::class)
fun getProtocol(protocol: String): Protocol = when (protocol) {
    "http/1.0" -> Protocol.HTTP_1_0
    "http/1.1" -> Protocol.HTTP_1_1
    "h2_prior_knowledge" -> Protocol.H2_PRIOR_KNOWLEDGE
    "h2" -> Protocol.HTTP_2
    "spdy/3.1" -> Protocol.SPDY_3
    "quic" -> Protocol.QUIC
    else -> throw IOException("Unexpected protocol: $protocol")
}

fun getTempFile(context: Context): File? {
    val cacheDir = context.cacheDir ?: return null
    // The process and thread ids in the prefix keep names apart between threads; up to 100
    // numbered names are tried.
    val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
    for (i in 0 until 100) {
        val file = File(cacheDir, prefix + i)
        try {
            // createNewFile creates the file atomically and returns false if the name already
            // exists, so a returned file belongs to this caller. Null means there is no cache dir
            // or all 100 names are taken.
            if (file.createNewFile()) {
                return file
            }
        } catch (e: IOException) {
            // пробуем следующее имя
        }
    }
    return null
}

fun getTextMetricsParams(view: TextView): PrecomputedTextCompat.Params {
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= 28) {
        // API 28 and later copy the view's own metrics params; below that, they are rebuilt from
        // the paint, break strategy, hyphenation and the text direction chosen below.
        return PrecomputedTextCompat.Params(view.textMetricsParams)
    }
    // Uses a copy of the paint, so later changes to the view's paint do not alter the params.
    val paint = TextPaint(view.paint)
    val breakStrategy = view.breakStrategy
    val hyphenationFrequency = view.hyphenationFrequency
    val textDirection: TextDirectionHeuristic
    // Password fields are always laid out left to right.
    if (view.transformationMethod is PasswordTransformationMethod) {
        textDirection = TextDirectionHeuristics.LTR
    } else if (sdk >= 28 && (view.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
        val directionality = Character.getDirectionality(
            DecimalFormatSymbols.getInstance(view.textLocale).digitStrings[0].codePointAt(0)
        )
        textDirection = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
            && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
        ) TextDirectionHeuristics.LTR else TextDirectionHeuristics.RTL
    } else {
        val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Each explicit view direction maps to its own heuristic. Other values, such as inherit or
        // plain first-strong, become first-strong with the layout direction deciding the default,
        // so an RTL layout gives FIRSTSTRONG_RTL.
        textDirection = when (view.textDirection) {
            View.TEXT_DIRECTION_ANY_RTL -> TextDirectionHeuristics.ANYRTL_LTR
            View.TEXT_DIRECTION_LTR -> TextDirectionHeuristics.LTR
            View.TEXT_DIRECTION_RTL -> TextDirectionHeuristics.RTL
            View.TEXT_DIRECTION_LOCALE -> TextDirectionHeuristics.LOCALE
            View.TEXT_DIRECTION_FIRST_STRONG_LTR -> TextDirectionHeuristics.FIRSTSTRONG_LTR
            View.TEXT_DIRECTION_FIRST_STRONG_RTL -> TextDirectionHeuristics.FIRSTSTRONG_RTL
            else -> if (isRtl) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        }
    }
    return PrecomputedTextCompat.Params.Builder(paint)
        .setTextDirection(textDirection)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .build()
}

fun Context.buildInstallIntent(): Intent? {
    // Null when no non-empty download exists.
    val apk = getDownloadedApk() ?: return null
    // The authority must match a FileProvider declared in the manifest, or getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", apk)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    // NEW_TASK allows starting from a non-activity context, and the read grant lets the installer
    // open the content URI.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    return intent
}

/**
 * Only an input type of 0 (TYPE_NULL) counts as not editable.
 */
fun isEditable(text: EditText): Boolean = text.inputType != 0

/** Запустить DownloadManager — скачать APK в папку загрузок приложения. */
fun Context.enqueueUpdateDownload(apkUrl: String): Long {
    val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "")
    // The directory is created first and any earlier copy is deleted, so no stale file remains at
    // the path that getDownloadedApk checks.
    dir.mkdirs()
    val dest = File(dir, "parentcontrol-kid-update.apk")
    dest.delete()
    val req = DownloadManager.Request(Uri.parse(apkUrl))
        .setTitle(getString(R.string.updater_download_title))
        .setDescription(getString(R.string.updater_download_desc))
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "parentcontrol-kid-update.apk")
        .setMimeType("application/vnd.android.package-archive")
    // Returns the DownloadManager id; the call only queues the download, which finishes
    // asynchronously.
    return dm.enqueue(req)
}
