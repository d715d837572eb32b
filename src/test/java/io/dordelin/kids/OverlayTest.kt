/*
 * Tests the lock overlay and the accessibility service that opens it. They cover PIN entry and its
 * rate limit, SOS from the overlay and the main screen, launching school-mode apps and URLs, and
 * which foreground packages raise the overlay. Each test instance activates the agent against its
 * own server object, applies one blocked app and a two-entry school-mode list, and fixes the
 * reported battery capacity. Helpers build the overlay, find buttons by their visible label and
 * drive the PIN dialog through ShadowDialog's latest dialog. Requests sent by clicks are not
 * present at once, so tests poll for them with waitFor before reading them back.
 */
package io.dordelin.kids

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.kid.isManualLockActive
import app.kid.setManualLock
import app.kids.background.AppLimits
import app.kids.background.KidAgent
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import security.ParentPin
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh server, and the
     * init block below runs again for each one.
     */
    private val server = standIn()

    init {
        activate(server)
        // com.game is the package that show() expects to raise the overlay. Maths, with a package,
        // and Wiki, a web entry with a URL, are the two labels that
        // allowedAppsAndUrlsLaunchFromTheOverlay taps in the app picker.
        AppLimits.applyLimits(JsonObject("""{"blocked_apps":["com.game"],"settings":{"school_mode":{"apps":[
            {"name":"Maths","package":"com.maths"},{"name":"Wiki","type":"web","url":"https://wiki.example/"}]}}}"""), setToday = false)
        // Every SOS request in these tests is expected to report this capacity, 42, under its
        // battery key.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
    }

    @After
    fun stop() = server.close()

    /**
     * The first test expects the two extras to be drawn as one TextView reading manual, a line
     * break, then bedtime.
     */
    private fun overlay(): KioskOverlayActivity = Robolectric.buildActivity(KioskOverlayActivity::class.java,
        Intent().putExtra("reason", "bedtime").putExtra("lock_kind", "manual")).setup().get()

    /**
     * first throws NoSuchElementException when no Button has exactly this text, which fails the
     * calling test.
     */
    private fun button(root: View, label: String) = views(root).filterIsInstance<Button>().first { it.text == label }

    /** Opens the PIN dialog of [activity] and confirms [pin]; returns the dialog's input and error line. */
    private fun enterPin(activity: KioskOverlayActivity, pin: String): Pair<EditText, TextView> {
        button(activity.window.decorView, app.getString(R.string.overlay_parent_pin)).performClick()
        // Views are collected once, before the confirm click, and the error line is taken from
        // that same list afterwards.
        val content = views(ShadowDialog.getLatestDialog().window!!.decorView)
        val input = content.filterIsInstance<EditText>().single()
        input.setText(pin)
        button(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.overlay_pin_confirm)).performClick()
        // EditText and Button are both TextView subclasses, so they are excluded. The error line
        // is then the first remaining TextView whose text colour equals this exact value.
        return input to content.filterIsInstance<TextView>().first { it !is EditText && it !is Button && it.currentTextColor == 0xFFC9536A.toInt() }
    }

    @Test
    fun overlayShowsItsReasonAndTheRightPinEndsTheLockWithASnooze() {
        ParentPin.storePin(app, "2468")
        app.setManualLock(true)
        val activity = overlay()
        assertTrue(views(activity.window.decorView).any { it is TextView && it.text == "manual\nbedtime" })
        enterPin(activity, "2468")
        assertFalse(app.isManualLockActive())
        val snoozeUntil = app.getSharedPreferences("kid_state", Context.MODE_PRIVATE).getLong("limit_snooze_until", 0)
        // The snooze must end 59 to 60 minutes from now. A snooze set at time t ends at t + 3 600
        // 000 ms, and the minute of slack covers the time spent between setting it and this check.
        assertTrue(snoozeUntil - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        assertTrue(activity.isFinishing)
        // The correct PIN also triggers a POST /sos. Its battery field carries the 42 set in init.
        waitFor { server.requests("POST /sos").isNotEmpty() }
        assertEquals(42, server.requests("POST /sos").single().getInt("battery"))
    }

    @Test
    fun wrongPinIsRefusedAndRepeatedOnesAreRateLimited() {
        ParentPin.storePin(app, "2468")
        val activity = overlay()
        val (input, error) = enterPin(activity, "1111")
        assertEquals(app.getString(R.string.overlay_pin_wrong), error.text.toString())
        // A wrong PIN shows overlay_pin_wrong and clears the input field.
        assertEquals("", input.text.toString())
        // With these four, five wrong PINs have been entered in a row before the correct one is
        // tried.
        repeat(4) { enterPin(activity, "1111") }
        val (_, limited) = enterPin(activity, "2468")
        // After five failures even the correct PIN is refused with a wait message, and the overlay
        // stays open.
        assertTrue(limited.text.startsWith("Too many tries. Wait"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun sosFromTheOverlayAndTheMainScreenReachesTheServerAndRestoresTheButton() {
        val activity = overlay()
        val label = activity.sosButton.text
        // SOS is sent by a long click. The button is disabled while sending and becomes enabled
        // again, with its original label, once the send ends.
        activity.sosButton.performLongClick()
        assertFalse(activity.sosButton.isEnabled)
        waitFor { activity.sosButton.isEnabled }
        assertEquals(label, activity.sosButton.text)
        assertEquals(app.getString(R.string.kids_sos_alert_sent), ShadowToast.getTextOfLatestToast())
        val sos = server.requests("POST /sos").single()
        assertEquals(42, sos.getInt("battery"))
        // Location permission is only granted further down, and this first request carries a null
        // lat.
        assertTrue(sos.isNull("lat"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup_pending is written false, and location is granted, before MainActivity is built.
        app.getSharedPreferences("kid_state", Context.MODE_PRIVATE).edit().putBoolean("setup_pending", false).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.sosButton.performLongClick()
        // While sending, the main screen's button shows sos_sending, and it returns to btn_sos
        // afterwards.
        assertEquals(app.getString(R.string.sos_sending), main.sosButton.text.toString())
        waitFor { main.sosButton.isEnabled }
        assertEquals(app.getString(R.string.btn_sos), main.sosButton.text.toString())
        // The overlay's request and the main screen's request make two in all, and the second one
        // carries the message SOS.
        assertEquals(2, server.requests("POST /sos").size)
        assertEquals("SOS", server.requests("POST /sos")[1].getString("message"))
    }

    @Test
    fun allowedAppsAndUrlsLaunchFromTheOverlay() {
        val maths = ComponentName("com.maths", "com.maths.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(maths)
        // The launcher intent filter lets com.maths resolve as a launchable app, so the Maths
        // entry can build a start intent.
        shadowOf(app.packageManager).addIntentFilterForActivity(maths,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        for ((label, check) in listOf<Pair<String, (Intent) -> Unit>>(
            "Maths" to { assertEquals("com.maths", it.component?.packageName ?: it.`package`) },
            "Wiki" to { assertEquals("https://wiki.example/", it.dataString) },
        )) {
            // Each launch sets kioskBlocked to true, as asserted at the end of the loop, so it is
            // cleared before every round.
            PCAccessibilityService.kioskBlocked = false
            val activity = overlay()
            button(activity.window.decorView, app.getString(R.string.overlay_open_app)).performClick()
            button(ShadowDialog.getLatestDialog().window!!.decorView, label).performClick()
            // For Maths, the started intent must name com.maths either as its component's package
            // or as its package. For Wiki, the URL must be the intent's data.
            check(shadowOf(activity).nextStartedActivity)
            assertTrue(activity.isFinishing)
            assertTrue(PCAccessibilityService.kioskBlocked)
        }
    }

    /**
     * lazy creates the service only in tests that call show().
     */
    private val service by lazy { Robolectric.buildService(PCAccessibilityService::class.java).create().get() }

    /** [pkg] comes to the front; returns the overlay intent the accessibility service starts, if any. */
    private fun show(pkg: String): Intent? {
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // Robolectric's nextStartedActivity removes the intent it returns and gives null when
        // nothing was started, so every show() call reads only what that one event caused.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun accessibilityServiceOpensTheOverlayForABlockedAppOnly() {
        // The reason extra on the started overlay is the blocked package's name.
        assertEquals("com.game", show("com.game")!!.getStringExtra("reason"))
        assertNull(show("com.maths"))
        // Neither an allowed school-mode app nor this app's own package starts anything.
        assertNull(show(app.packageName))
        PCAccessibilityService.kioskBlocked = true
        // While kioskBlocked is true, even a blocked app does not reopen the overlay.
        assertNull(show("com.game"))
        // blockedApps is changed in place, and the service picks the new entry up without
        // applyLimits being called again.
        AppLimits.blockedApps.add("com.other")
        assertEquals("com.other", show("com.other")!!.getStringExtra("reason"))
    }

    @Test
    fun theParentPinOnAnAppsOverlayLetsThatAppOpen() {
        ParentPin.storePin(app, "2468")
        AppLimits.applyLimits(JsonObject("""{"apps":{"com.video":{"limit_min":20}}}"""), setToday = false)
        // Usage is given in seconds: 25 × 60 s is 25 minutes against a 20-minute limit, so
        // com.video is over its limit and raises the overlay.
        used("com.video", 25 * 60)
        val overlay = Robolectric.buildActivity(KioskOverlayActivity::class.java, show("com.video")).setup().get()
        enterPin(overlay, "2468")
        assertTrue(overlay.isFinishing)
        // After the parent PIN is entered on its overlay, the same app no longer raises one.
        assertNull(show("com.video"))
    }

    @Test
    fun theOverlayShowsAndWatchesTheLatestApp() {
        AppLimits.blockedApps.add("com.casino")
        val controller = Robolectric.buildActivity(KioskOverlayActivity::class.java, show("com.game")).setup()
        // newIntent hands the com.casino intent to the same activity, which then shows com.casino
        // instead of com.game.
        controller.newIntent(show("com.casino"))
        val overlay = controller.get()
        assertTrue(views(overlay.window.decorView).any { it is TextView && it.text == "com.casino" })
        AppLimits.blockedApps.remove("com.game")
        // Ten seconds of main-looper time pass with com.game unblocked. The overlay, which now
        // watches com.casino, stays open.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(overlay.isFinishing)
        AppLimits.blockedApps.remove("com.casino")
        // Once com.casino, the app it shows, is unblocked, the same span of main-looper time
        // finishes the overlay.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(overlay.isFinishing)
    }

    @Test
    fun aRefusedSosFromTheOverlayLeavesTheAppRunning() {
        // With api_key set to refused, the SOS still reaches the server as POST /sos.
        KidAgent.getPrefs(app).edit().putString("api_key", "refused").commit()
        val overlay = overlay()
        overlay.sosButton.performLongClick()
        waitFor { server.requests("POST /sos").isNotEmpty() }
        // The sleep and the looper idle give follow-up work time to run. The test then checks that
        // no POST /event was sent and that the overlay did not finish.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertTrue(server.requests("POST /event").isEmpty())
        assertFalse(overlay.isFinishing)
    }
}
