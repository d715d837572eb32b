/*
 * Tests the screen-time rules derived from a limits JSON and from the kid_state preferences. These
 * include per-app, group and blocked-app limits, manual and scheduled locks with snooze and admin
 * overrides, the daily total with bonus and grace minutes, school-mode URL matching and limits
 * loaded from the cache. AppLimits is read and changed statically, so init clears kid_state and
 * applies empty limits so that nothing carries over from another test. limits() applies a JSON
 * with setToday true, and used() records a package's usage in seconds.
 */
package io.dordelin.kids

import android.content.Context
import app.kid.addBonusMinutes
import app.kid.getRemainingLimitMinutes
import app.kid.isDailyLimitReached
import app.kid.isLocked
import app.kid.setAdminMode
import app.kid.setManualLock
import app.kid.snoozeLimit
import app.kid.useGrace5
import app.kids.background.AppLimits
import json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class ScreenTimeRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        app.getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit().clear().commit()
        AppLimits.applyLimits(JsonObject(), setToday = false)
    }

    private fun limits(json: String) = AppLimits.applyLimits(JsonObject(json), setToday = true)

    @Test
    fun appsAreOverWhenBlockedOrTheirGroupOrOwnLimitIsUsedUp() {
        limits("""{"apps":{"Com.Video":{"limit_min":10},"com.free":{"limit_min":0,"blocked":0}},"blocked_apps":["com.bad"],
            "group_budgets":{"games":30,"none":0},"app_groups":{"com.a":"games","com.b":"games","com.c":"games"}}""")
        // com.video has used 600 s, which is 10 minutes and meets its 10-minute limit; its key is
        // Com.Video, so package names match regardless of case. com.a and com.b together have used
        // 1850 s, about 30.8 minutes, which is over the games budget of 30, so com.c is over as
        // well with no usage of its own. com.free, with limit 0 and blocked 0, is not over despite
        // its large usage.
        used("com.video", 600); used("com.a", 1000); used("com.b", 850); used("com.free", 99_999)
        assertTrue(AppLimits.isAppOverLimit(app, "com.bad"))
        assertTrue(AppLimits.isAppOverLimit(app, "com.video"))
        assertTrue(AppLimits.isAppOverLimit(app, "com.c"))
        assertFalse(AppLimits.isAppOverLimit(app, "com.free"))

        // With each limit raised by one minute, 10 < 11 and 30.8 < 31, so neither app is over.
        // com.bad is no longer listed, so the new limits replace the old blocked list rather than
        // adding to it.
        limits("""{"apps":{"com.video":{"limit_min":11}},"group_budgets":{"games":31},"app_groups":{"com.a":"games","com.b":"games"}}""")
        assertFalse(AppLimits.isAppOverLimit(app, "com.video"))
        assertFalse(AppLimits.isAppOverLimit(app, "com.a"))
        assertFalse(AppLimits.isAppOverLimit(app, "com.bad"))
    }

    @Test
    fun lockHoldsForManualLockAndScheduleSlotsUnlessSnoozedOrInAdminMode() {
        assertFalse(app.isLocked())
        app.setManualLock(true)
        assertTrue(app.isLocked())
        // A 60-minute snooze lifts the manual lock. snoozeLimit(0) then ends the snooze, after
        // which admin mode on its own also lifts the lock.
        app.snoozeLimit(60)
        assertFalse(app.isLocked())
        app.snoozeLimit(0)
        app.setAdminMode(true)
        assertFalse(app.isLocked())
        app.setAdminMode(false)
        app.setManualLock(false)

        // Minutes since midnight; for example, 13:45 gives 825.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // Adding 1440 before taking the remainder wraps both ways: hhmm(1441) gives 00:01 and
        // hhmm(-1) gives 23:59.
        fun hhmm(min: Int) = "%02d:%02d".format((min + 1440) % 1440 / 60, (min + 1440) % 1440 % 60)
        // From two minutes ahead round the clock to one minute ahead: a slot across midnight that holds now.
        limits("""{"settings":{"schedule_slots":{"slots":[{"active":true,"from":"${hhmm(now + 2)}","to":"${hhmm(now + 1)}"}]}}}""")
        assertTrue(app.isLocked())
        // The active slot runs from one to two minutes ahead, so it does not hold now. The slot
        // that wraps past midnight and does hold now is inactive, so nothing locks.
        limits("""{"settings":{"schedule_slots":{"slots":[{"active":true,"from":"${hhmm(now + 1)}","to":"${hhmm(now + 2)}"},
            {"active":false,"from":"${hhmm(now + 2)}","to":"${hhmm(now + 1)}"}]}}}""")
        assertFalse(app.isLocked())
    }

    @Test
    fun dailyLimitCountsUsageAgainstTheWeekdayLimitPlusBonusAndGraceMinutes() {
        // Every weekday key from 0 to 6 gets the same 20 minutes, so the result does not depend on
        // the day the test runs.
        limits("""{"settings":{"weekday_limits":{"limits":{"0":20,"1":20,"2":20,"3":20,"4":20,"5":20,"6":20}}},
            "excluded_from_total":["com.school"]}""")
        // Only com.game's 1200 s, which is exactly 20 minutes, may count. The later remaining
        // count of 15 (20 + 5 grace + 10 bonus − 20 used) holds only if com.school and the app's
        // own package are left out of the total.
        used("com.game", 20 * 60); used("com.school", 3600); used(app.packageName, 3600)
        assertTrue(app.isDailyLimitReached())
        assertTrue(app.isLocked())
        assertEquals(0, app.getRemainingLimitMinutes())
        assertTrue(app.useGrace5())
        // Grace can be used only once a day: the second call returns false and adds nothing.
        assertFalse(app.useGrace5())
        assertEquals(5, app.getRemainingLimitMinutes())
        app.addBonusMinutes(10)
        assertEquals(15, app.getRemainingLimitMinutes())
        assertFalse(app.isLocked())
    }

    @Test
    fun schoolModeUrlsAndCachedLimits() {
        limits("""{"settings":{"school_mode":{"apps":[{"type":"web","url":"https://Wiki.example/page"},{"type":"web","url":" "},
            {"type":"app","url":"games.example"}]}}}""")
        // For a URL on the host of a listed web entry, the check returns true even though the case
        // of the scheme and host differs and the path is different. A host written under an entry
        // of type app gives false.
        assertTrue(AppLimits.isUrlBlockedInSchoolMode("HTTP://wiki.example/other"))
        assertFalse(AppLimits.isUrlBlockedInSchoolMode("https://games.example/"))

        // The body stored under limits_cache/app_limits_body is loaded as the current limits, and
        // loading it does not set today.
        app.getSharedPreferences("limits_cache", Context.MODE_PRIVATE).edit()
            .putString("app_limits_body", """{"blocked_apps":["com.cached"]}""").commit()
        AppLimits.loadCachedLimits(app)
        assertTrue(AppLimits.isAppOverLimit(app, "com.cached"))
        assertEquals("", AppLimits.today)
    }
}
