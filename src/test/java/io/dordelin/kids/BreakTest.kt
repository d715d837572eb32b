/*
 * Exercises BreakActivity through its JavaScript bridge and its WebView client, and the break
 * scheduler through the main looper's clock. Each test starts activated, with break_active_sec set
 * to 1800 in kid_state and CAMERA granted. It then sends page messages or load errors and checks
 * the server's reports, the kid_state values, finishing and the next started activity.
 */
package io.dordelin.kids

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import app.kid.BreakLauncher
import app.kids.background.AppLimits
import json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import security.ParentPin
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BreakTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()
    private val state = app.getSharedPreferences("kid_state", Context.MODE_PRIVATE)

    init {
        activate(server)
        // 1800 is a non-zero counter, so the tests can tell a reset to 0 from a kept value.
        state.edit().clear().putInt("break_active_sec", 1800).commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stop() = server.close()

    private fun breakScreen(testMode: Boolean = false): BreakActivity =
        Robolectric.buildActivity(BreakActivity::class.java, Intent().putExtra("test_mode", testMode)).setup().get()

    /** What the page sends, as its script does. */
    private fun send(activity: BreakActivity, message: String) {
        // Calls the object registered as "Android" by reflection, through the same
        // onMessage(String) entry the page's script uses.
        val bridge = shadowOf(activity.web).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("onMessage", String::class.java).invoke(bridge, message)
    }

    @Test
    fun completedBreakIsReportedResetAndEnded() {
        val activity = breakScreen()
        assertEquals("file:///android_asset/break.html", shadowOf(activity.web).lastLoadedUrl)
        send(activity, """{"type":"completed","did_workout":true,"duration_sec":95,"video_keys":["v1"]}""")
        // The report goes out through the server, so finishing is awaited before the recorded
        // request is read.
        waitFor { activity.finished }
        val report = server.requests("POST /break/completed").single()
        assertEquals(95, report.getInt("duration_sec"))
        assertTrue(report.getBoolean("did_workout"))
        assertEquals(0, state.getInt("break_active_sec", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deferPutsTheBreakFiveMinutesAhead() {
        val activity = breakScreen()
        send(activity, """{"type":"defer"}""")
        val ahead = state.getLong("break_defer_until", 0) - System.currentTimeMillis()
        // Five minutes is 300 000 ms. The lower bound allows up to a second between writing the
        // deadline and reading the clock.
        assertTrue(ahead in 299_000L..300_000L)
        assertTrue(state.getBoolean("break_deferred", false))
        // No wait is needed here, because defer finishes the screen during the send call.
        assertTrue(activity.finished)
    }

    @Test
    fun parentPinEndsTheBreakAndAWrongOneIsShownInThePage() {
        ParentPin.storePin(app, "2468")
        val activity = breakScreen()
        // A wrong PIN keeps the break open and is reported by evaluating script in the page that
        // contains the parental_pin_wrong text.
        send(activity, """{"type":"parent_unlock","pin":"1111"}""")
        // Drains the main looper so any posted reply has run before the assertions.
        ShadowLooper.idleMainLooper()
        assertFalse(activity.finished)
        assertTrue(shadowOf(activity.web).lastEvaluatedJavascript.contains(app.getString(R.string.parental_pin_wrong)))
        // The right PIN is sent under "code" rather than "pin". Both keys are accepted, and
        // success ends the break and resets the counter to 0.
        send(activity, """{"type":"parent_unlock","code":"2468"}""")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.finished)
        assertEquals(0, state.getInt("break_active_sec", -1))
    }

    @Test
    fun mainFrameLoadErrorEndsTheBreakKeepingCountersInTestMode() {
        fun fail(activity: BreakActivity, mainFrame: Boolean) {
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("file:///android_asset/break.html")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            val error = object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
                override fun getDescription() = "not found"
            }
            shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request, error)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.testBreakButton.performClick()
        val test = Robolectric.buildActivity(BreakActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(test.testMode)
        // An error for a subresource leaves the page open; only a main-frame error ends the break.
        fail(test, mainFrame = false)
        assertFalse(test.finished)
        fail(test, mainFrame = true)
        assertTrue(test.finished)
        // In test mode the counter keeps its 1800, while the real screen below resets it to 0.
        assertEquals(1800, state.getInt("break_active_sec", -1))

        val real = breakScreen()
        fail(real, mainFrame = true)
        assertTrue(real.finished)
        assertEquals(0, state.getInt("break_active_sec", -1))
    }

    @Test
    fun schedulerOpensTheBreakWhenTheIntervalIsUsedUpAndNoSecondWhileItShows() {
        // Starting from 0 makes the interval count from this point.
        state.edit().putInt("break_active_sec", 0).commit()
        // With interval_min 2, the break is due after 120 s of counted time.
        AppLimits.applyLimits(JsonObject("""{"settings":{"break_schedule":{"enabled":true,"interval_min":2}}}"""), setToday = false)
        BreakLauncher.scheduleBreaks(app)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        // After 60 s the counter reads 60 and nothing has opened yet.
        assertEquals(60, state.getInt("break_active_sec", 0))
        assertNull(shadowOf(app).nextStartedActivity)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        // The second 60 s reaches the 2-minute interval and opens BreakActivity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(BreakActivity::class.java.name, opened.component!!.className)

        val screen = Robolectric.buildActivity(BreakActivity::class.java, opened).setup()
        val page = screen.get()
        // Three minutes pass while the break is showing, and no second break is started.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
        assertNull(shadowOf(app).nextStartedActivity)
        screen.pause().stop()
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        // Once the break screen is stopped, the scheduler brings it back within 60 s, reordering
        // the existing activity to the front instead of stacking a new one.
        val again = shadowOf(app).nextStartedActivity
        assertEquals(BreakActivity::class.java.name, again.component!!.className)
        assertTrue(again.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        screen.start().resume()
        send(page, """{"type":"completed"}""")
        waitFor { page.finished }
        // After completion the count starts again, and a further 2 minutes open the next break.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertEquals(BreakActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
