package app.kids.background

import android.content.Context
import json.JsonObject
import app.core.ElapsedClock
import java.time.LocalDate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide limit state, replaced as a whole by each applyLimits call.
 */
object AppLimits {
    // Lowercase-keyed concurrent maps so isAppOverLimit can be called
    // from any thread.
    val limitMinutesByApp = ConcurrentHashMap<String, Int>()
    val blockedApps = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Shared per-group daily budgets. groupBudgets maps group_key →
    // minutes/day; appGroups maps app_name → group_key.
    val groupBudgets = ConcurrentHashMap<String, Int>()
    val appGroups = ConcurrentHashMap<String, String>()
    @Volatile var sharedSpentSec: Int = -1   // -1 == not provided
    @Volatile var today: String = ""

    // App names (lowercase) excluded from the total screen time.
    val excludedFromTotal = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // The `settings` block of the applied payload, one JSON object per key.
    val settings = ConcurrentHashMap<String, JsonObject>()

    /**
     * Every collection is cleared and refilled, so a key missing from limits leaves that
     * collection empty.
     */
    fun applyLimits(limits: JsonObject, setToday: Boolean) {
        val appsObj = limits.optJsonObject("apps") ?: JsonObject()
        limitMinutesByApp.clear()
        blockedApps.clear()
        for (name in appsObj.map.keys) {
            val appObj = appsObj.optJsonObject(name) ?: continue
            val mins = appObj.optInt(0, "limit_min")
            // Limits of zero or less are not stored, so isAppOverLimit treats the app as
            // unlimited.
            if (mins > 0) limitMinutesByApp[name.lowercase()] = mins
            // Only a blocked value of exactly 1 blocks the app.
            if (appObj.optInt(0, "blocked") == 1) blockedApps.add(name.lowercase())
        }
        val blockedArr = limits.optJsonArray("blocked_apps")
        // Entries in blocked_apps add to the per-app blocked flags. Empty names are skipped.
        if (blockedArr != null) for (i in 0 until blockedArr.values.size) {
            val v = blockedArr.optString(i).lowercase()
            if (v.isNotEmpty()) blockedApps.add(v)
        }

        // Shared group budgets; non-positive budgets are skipped.
        groupBudgets.clear()
        val budgetsObj = limits.optJsonObject("group_budgets")
        if (budgetsObj != null) {
            for (k in budgetsObj.map.keys) {
                val budget = budgetsObj.optInt(0, k).takeIf { it > 0 } ?: continue
                groupBudgets[k] = budget
            }
        }
        appGroups.clear()
        val groupsObj = limits.optJsonObject("app_groups")
        if (groupsObj != null) {
            for (k in groupsObj.map.keys) {
                val grp = groupsObj.optString(k, "")
                // App names are lowercased but group names are not, so group names must match the
                // group_budgets keys exactly.
                appGroups[k.lowercase()] = grp
            }
        }
        // An explicit JSON null gives -1, the same as a missing key.
        sharedSpentSec = if (JsonObject.NULL != limits.opt("shared_spent_sec")) limits.optInt(-1, "shared_spent_sec") else -1

        // Without setToday the day stamp is cleared.
        today = if (setToday) LocalDate.now().toString() else ""

        val excArr = limits.optJsonArray("excluded_from_total")
        excludedFromTotal.clear()
        if (excArr != null) for (i in 0 until excArr.values.size) {
            val v = excArr.optString(i).lowercase()
            if (v.isNotEmpty()) excludedFromTotal.add(v)
        }

        // Mirror the `settings` block; a missing block clears it.
        val settingsObj = limits.optJsonObject("settings") ?: JsonObject()
        settings.clear()
        for (k in settingsObj.map.keys) {
            val v = settingsObj.optJsonObject(k) ?: continue
            settings[k] = v
        }
    }

    /**
     * Returns true when [pkg] is blocked, when its group has used up the
     * group's daily budget, or when it has used up its own daily limit.
     */
    fun isAppOverLimit(ctx: Context, pkg: String): Boolean {
        val lc = pkg.lowercase()
        if (lc in blockedApps) return true

        val usage = ElapsedClock.usageByApp(ctx, Date())

        // A grouped app is over once the usage of all apps in its group
        // today reaches the group budget.
        val groupName = appGroups[lc]
        if (groupName != null) {
            val budgetMin = groupBudgets[groupName]
            if (budgetMin != null && budgetMin > 0) {
                var totalGroupSec: Long = 0
                // The sum includes pkg itself. With a budget of 30 and two apps at 1000 s and 850
                // s, 1850 s is 30 min, so the app is over.
                for ((other, sec) in usage) {
                    if (appGroups[other.lowercase()] == groupName) totalGroupSec += sec
                }
                // Integer division drops the partial minute, so 1799 s counts as 29 min.
                val spentMin = totalGroupSec / 60
                if (spentMin >= budgetMin) return true
            }
        }

        val limit = limitMinutesByApp[lc] ?: return false
        // applyLimits never stores 0, so this only matters for values put in directly.
        if (limit == 0) return false

        // Usage is looked up by pkg as given, while the group sum lowercases the usage keys.
        val usedSec = usage[pkg] ?: 0L
        // With a limit of 10, 600 s gives 10 min and the app is over.
        val usedMin = usedSec / 60
        return usedMin >= limit
    }

    /**
     * School Mode web entries.
     *
     * Returns true when [url], lowercased and without its http(s) scheme,
     * contains the host of one of the `web` entries in
     * settings.school_mode.apps; false when there is no such entry.
     */
    fun isUrlBlockedInSchoolMode(url: String): Boolean {
        val sm = settings["school_mode"]
        val apps = sm?.optJsonArray("apps") ?: return false

        val normalised = url.lowercase().removePrefix("https://").removePrefix("http://")
        for (i in 0 until apps.values.size) {
            val obj = apps.optJsonObject(i) ?: continue
            if (obj.optString("type", "") != "web") continue
            val rawUrl = obj.optString("url", "")
            val host = rawUrl.trim()
                .lowercase()
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')
                .substringBefore('/')
            // A blank host is skipped, since an empty host would be contained in every URL.
            if (!host.isBlank() && normalised.contains(host)) return true
        }
        return false
    }

    /**
     * Loads the cached limits body and applies it, so limits hold right
     * after a process restart.
     */
    fun loadCachedLimits(ctx: Context) {
        try {
            val existing = ctx.getSharedPreferences("limits_cache", Context.MODE_PRIVATE)
                .getString("app_limits_body", null)
            // With setToday false, today stays empty after a cached load.
            if (existing != null) applyLimits(JsonObject(existing), setToday = false)
        } catch (e: Throwable) {
            // A missing or unreadable cache leaves the limits unchanged.
        }
    }
}
