/*
 * Checks what application startup leaves behind on a device that is not activated: three
 * notification channels, CrashReportHandler as the default uncaught-exception handler, and Sentry
 * disabled. A MainActivity built then opens ActivationActivity and shows the not-activated status
 * and the Activate button.
 */
package io.dordelin.kids

import android.app.NotificationManager
import android.content.Context
import app.kids.background.CrashReportHandler
import app.kids.background.KidAgent
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun notActivatedStartCreatesChannelsAndOpensActivation() {
        val app = RuntimeEnvironment.getApplication()
        // commit, not apply, so the cleared prefs are written before MainActivity reads them.
        KidAgent.getPrefs(app).edit().clear().commit()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channels exist before any activity is built, so they were created when the
        // application started.
        assertNotNull(nm.getNotificationChannel("pc_kid_main"))
        assertNotNull(nm.getNotificationChannel("pc_kid_alerts"))
        assertNotNull(nm.getNotificationChannel(KidApp.FG_CHANNEL_ID))

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashReportHandler)
        assertFalse(Sentry.isEnabled())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.status_not_activated), activity.statusText.text.toString())
        assertEquals(app.getString(R.string.activate), activity.activateButton.text.toString())
    }
}
