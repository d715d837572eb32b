/*
 * Tests MainActivity's status line, parent PIN and unlock dialogs, prize codes, setup permission
 * prompts and device-admin button under Robolectric. Dialogs are found through ShadowDialog and
 * answered through their single EditText and positive button. The main looper is then drained so
 * the click's work has run. Server results are awaited, and toasts are read from ShadowToast.
 */
package io.dordelin.kids

import android.Manifest
import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.EditText
import app.kid.getWeekdayLimitMin
import app.kid.setAdminMode
import app.kids.background.AppLimits
import app.kids.background.KidAgent
import json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()
    private val state = app.getSharedPreferences("kid_state", Context.MODE_PRIVATE)

    init {
        // Empty settings give no limit, as the last status check shows, so each test starts
        // without limits left over from an earlier one.
        AppLimits.applyLimits(JsonObject(), setToday = false)
    }

    @After
    fun stop() = server.close()

    private fun activatedMain(): MainActivity {
        activate(server)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun clickPositive(dialog: Dialog = latestDialog()) {
        // Framework and AppCompat dialogs are separate classes, so both kinds are handled.
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs whatever the click posted, such as dismissal, follow-up dialogs or toasts.
        ShadowLooper.idleMainLooper()
    }

    /** Types [text] into the latest dialog's input and confirms it. */
    private fun answer(text: String) {
        val dialog = latestDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        clickPositive(dialog)
    }

    @Test
    fun resetClearsTheBindingAndShowsTheNotActivatedState() {
        val main = activatedMain()
        main.resetButton.performClick()
        assertFalse(KidAgent.isActivated(app))
        assertEquals(app.getString(R.string.status_not_activated), main.statusText.text.toString())
        assertEquals(app.getString(R.string.activate), main.activateButton.text.toString())
        assertEquals(View.GONE, main.resetButton.visibility)
    }

    @Test
    fun statusShowsRemainingMinutesNoLimitAdminModeAndMissingPermissions() {
        activate(server)
        // Every weekday, keys 0 to 6, allows 90 minutes, and the outdoor goal is 60 minutes.
        val limits = """{"settings":{"weekday_limits":{"limits":{"0":90,"1":90,"2":90,"3":90,"4":90,"5":90,"6":90}},
            "motivation_goals":{"outdoor_enabled":true,"outdoor_min":60}}}"""
        // Written as the cached server answer, so MainActivity finds the limits in limits_cache.
        app.getSharedPreferences("limits_cache", Context.MODE_PRIVATE).edit().putString("app_limits_body", limits).commit()
        state.edit().putInt("outdoor_min_today", 25).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Limits load in the background. Waiting until the weekday limit is 90 shows they arrived,
        // and the sleep plus looper drain lets the resulting UI update run.
        waitFor { getWeekdayLimitMin() == 90 }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        // The missing accessibility, overlay and battery permissions are listed in that order,
        // joined with ", ", in place of the remaining time.
        assertEquals(app.getString(R.string.status_setup_missing, listOf(R.string.missing_accessibility, R.string.missing_overlay,
            R.string.missing_battery).joinToString(", ") { app.getString(it) }), main.statusText.text.toString())
        main.statusText.performClick()
        // Tapping the status opens the battery-optimization prompt.
        assertEquals(app.getString(R.string.perm_battery_title), shadowOf(latestDialog()).title)

        main.refreshUi(false)
        // With 90 of 90 minutes left and 25 of 60 outdoor minutes, the remaining time comes first
        // and the motivation line follows after a newline.
        assertEquals(app.getString(R.string.status_remaining, 90) + "\n" + app.getString(R.string.motivation_outdoor, 25, 60),
            main.statusText.text.toString())

        app.setAdminMode(true)
        main.refreshUi(false)
        // Admin mode replaces the whole status text.
        assertEquals(app.getString(R.string.status_admin_mode), main.statusText.text.toString())
        app.setAdminMode(false)

        AppLimits.applyLimits(JsonObject(), setToday = false)
        main.refreshUi(false)
        assertEquals(app.getString(R.string.status_no_limit), main.statusText.text.toString())
    }

    @Test
    fun pinOfFourToTwelveDigitsIsStoredAndAShorterOneRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.setPinLink.performClick()
        // "12" is refused with a toast and leaves no PIN stored.
        answer("12")
        assertEquals(app.getString(R.string.toast_pin_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(ParentPin.isPinSet(app))
        main.setPinLink.performClick()
        answer("2468")
        assertEquals(app.getString(R.string.toast_pin_set), ShadowToast.getTextOfLatestToast())
        assertTrue(ParentPin.isPinSet(app))
    }

    @Test
    fun parentUnlockShowsTheSectionOnlyForTheRightPinAndLocksOutAfterRepeatedTries() {
        ParentPin.storePin(app, "2468")
        val main = activatedMain()
        assertEquals(View.GONE, main.parentSection.visibility)
        main.parentUnlockLink.performClick()
        answer("1111")
        // A wrong PIN sends a request to the parent instead of opening the section.
        assertEquals(app.getString(R.string.toast_parent_request_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.parentSection.visibility)
        main.parentUnlockLink.performClick()
        answer("2468")
        assertEquals(View.VISIBLE, main.parentSection.visibility)
        // The section hides itself again within five minutes.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        assertEquals(View.GONE, main.parentSection.visibility)

        // The earlier right PIN reset pin_failures to 0 in ParentPin.checkPin, so these five wrong
        // tries reach MAX_TRIES. The fifth locks for 60 000 ms shl 0, which is one minute.
        repeat(5) {
            main.parentUnlockLink.performClick()
            answer("0000")
        }
        main.parentUnlockLink.performClick()
        answer("2468")
        // During the lockout even the right PIN is refused, with a message starting "Too many
        // tries".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many tries"))
        assertEquals(View.GONE, main.parentSection.visibility)
    }

    @Test
    fun prizeCodeGoesToTheServerAndItsAnswerIsToasted() {
        server.prizeCodes["SUMMER"] = 15
        val main = activatedMain()
        main.prizeButton.performClick()
        // Spaces around the code are trimmed before it is sent.
        answer(" SUMMER ")
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.prize_redeemed, 15) }
        assertEquals("SUMMER", server.requests("POST /prize/redeem").single().getString("code"))
        main.prizeButton.performClick()
        answer("SUMMER")
        // Formatting prize_failed with an empty argument and trimming leaves only its fixed
        // prefix, so any failure reason matches. A code that has been used once fails the second
        // time.
        waitFor { ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.prize_failed, "").trim()) }
    }

    @Test
    fun setupAsksForEachMissingPermissionAndOpensItsSettings() {
        activate(server)
        // setup_pending makes the new MainActivity walk through the missing permissions as it is
        // created.
        state.edit().putBoolean("setup_pending", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The battery prompt comes first, and its positive button opens the battery-optimization
        // request.
        assertEquals(app.getString(R.string.perm_battery_title), shadowOf(latestDialog()).title)
        clickPositive()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main).nextStartedActivity.action)

        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // With battery handled, continuing the setup asks for POST_NOTIFICATIONS at runtime.
        main.continueSetup()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once notifications are granted, the next step is the overlay prompt.
        main.continueSetup()
        clickPositive()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun deviceAdminIsRequestedOrShownAsActive() {
        val main = activatedMain()
        // With no active admin, the button asks to enable device admin and opens
        // ACTION_ADD_DEVICE_ADMIN.
        main.tamperButton.performClick()
        assertEquals(app.getString(R.string.tamper_enable_title), shadowOf(latestDialog()).title)
        clickPositive()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(main).nextStartedActivity.action)

        val admin = ComponentName(app, PCDeviceAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        // Once the admin is active, the button shows the active dialog and leads to the security
        // settings instead.
        main.tamperButton.performClick()
        assertEquals(app.getString(R.string.tamper_active_title), shadowOf(latestDialog()).title)
        clickPositive()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
