/*
 * Tests background work triggered by the server and the system: geofence broadcasts, push
 * messages, fetched commands, push-token changes, the heartbeat service, the watchdog job and the
 * crash handler. Most tests activate the agent against this instance's server and queue commands
 * or set limits there. They then call the component directly and check the requests it sent or the
 * app state it changed. nextStartedService and nextStartedActivity remove the intent they return,
 * so each start is read once.
 */
package io.dordelin.kids

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.kid.getBonusMinutesToday
import app.kid.isAdminMode
import app.kid.isLimitSnoozed
import app.kid.isManualLockActive
import app.kid.setManualLock
import app.kids.background.AppLimits
import app.kids.background.CrashReportHandler
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()

    @After
    fun stop() = server.close()

    /**
     * Builds the intent a geofence broadcast carries: the transition type plus a list holding the
     * geofence marshalled to bytes, under the location extras' keys.
     */
    private fun geofenceIntent(requestId: String, transition: Int): Intent {
        val fence = Geofence.Builder().setRequestId(requestId).setCircularRegion(55.0, 37.0, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1).setTransitionTypes(transition).build()
        val parcel = Parcel.obtain()
        (fence as Parcelable).writeToParcel(parcel, 0)
        return Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
    }

    @Test
    fun geofenceTransitionsBecomeEventsWithTheCachedZone() {
        activate(server)
        // The cached zones JSON supplies the name for a zone id.
        app.getSharedPreferences("geofence_state", Context.MODE_PRIVATE).edit()
            .putString("zones_json", """[{"id":5,"name":"School"}]""").commit()
        // pc_zone_5 is matched to cached zone 5, School.
        GeofenceReceiver().onReceive(app, geofenceIntent("pc_zone_5", Geofence.GEOFENCE_TRANSITION_ENTER))
        // An id without that prefix becomes zone_id −1, and the raw id is used as the zone name.
        GeofenceReceiver().onReceive(app, geofenceIntent("home", Geofence.GEOFENCE_TRANSITION_EXIT))
        GeofenceReceiver().onReceive(app, geofenceIntent("pc_zone_5", Geofence.GEOFENCE_TRANSITION_DWELL))
        // Only the ENTER and EXIT calls are expected to produce events, so the test waits for
        // exactly two.
        waitFor { server.requests("POST /event").size == 2 }
        val (enter, exit) = server.requests("POST /event")
        assertEquals("geofence_enter", enter.getString("kind"))
        assertEquals(5, enter.getJSONObject("payload").getInt("zone_id"))
        assertEquals("School", enter.getJSONObject("payload").getString("zone_name"))
        assertEquals("geofence_exit", exit.getString("kind"))
        assertEquals(-1, exit.getJSONObject("payload").getInt("zone_id"))
        assertEquals("home", exit.getJSONObject("payload").getString("zone_name"))
    }

    @Test
    fun commandReadyPushCarriesOutTheCommandsThenStartsHeartbeat() {
        val agent = activate(server)
        server.queueCommand(agent.id, JSONObject().put("type", "lock").put("reason", "dinner"))
        val fcm = Robolectric.buildService(KidFcmService::class.java).get()
        // A push of any other kind starts no service and runs no command.
        fcm.onMessageReceived(RemoteMessage.Builder("x").addData("kind", "other").build())
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(app.isManualLockActive())

        // command_ready fetches and runs the queued lock: the manual lock is switched on, the
        // overlay starts with reason dinner, and HeartbeatService is started.
        fcm.onMessageReceived(RemoteMessage.Builder("x").addData("kind", "command_ready").build())
        assertTrue(app.isManualLockActive())
        assertEquals("dinner", shadowOf(app).nextStartedActivity.getStringExtra("reason"))
        assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Commands are handed out once.
        app.setManualLock(false)
        fcm.onMessageReceived(RemoteMessage.Builder("x").addData("kind", "command_ready").build())
        assertFalse(app.isManualLockActive())
    }

    @Test
    fun eachCommandTypeIsCarriedOutAndUnknownOnesAreSkipped() {
        val agent = activate(server)
        app.setManualLock(true)
        for (command in listOf("""{"type":"unlock"}""", """{"type":"bonus_minutes","minutes":15}""", """{"type":"self_destruct"}""",
                """{"type":"admin_mode","enabled":true}""", """{"type":"snooze","minutes":30}""",
                """{"type":"limits","limits":{"blocked_apps":["com.chat"]}}""")) {
            server.queueCommand(agent.id, JSONObject(command))
        }
        // Six commands are queued, one of them of an unknown type. fetchCommands returns 6,
        // counting that one, and the other five are applied.
        assertEquals(6, background.fetchCommands(app).getOrThrow())
        assertFalse(app.isManualLockActive())
        assertEquals(15, app.getBonusMinutesToday())
        assertTrue(app.isAdminMode())
        assertTrue(app.isLimitSnoozed())
        assertTrue("com.chat" in AppLimits.blockedApps)
        // A limits command also writes its body to the limits cache.
        assertTrue(app.getSharedPreferences("limits_cache", Context.MODE_PRIVATE).getString("app_limits_body", "")!!.contains("com.chat"))
    }

    @Test
    fun newPushTokenIsKeptAndQueued() {
        activate(server)
        Robolectric.buildService(KidFcmService::class.java).get().onNewToken("tok-1")
        // The new token is kept in the pc_kid_fcm preferences and is also sent in an event
        // payload.
        assertEquals("tok-1", app.getSharedPreferences("pc_kid_fcm", Context.MODE_PRIVATE).getString("token", null))
        waitFor { server.requests("POST /event").isNotEmpty() }
        assertEquals("tok-1", server.requests("POST /event")[0].getJSONObject("payload").getString("token"))
    }

    @Test
    fun heartbeatFetchesCachesAndAppliesLimits() {
        val agent = activate(server)
        // blocked 1 on an app entry puts that package into blockedApps.
        agent.limits = JSONObject().put("apps", JSONObject().put("com.game", JSONObject().put("blocked", 1)))
        // startCommand takes flags 0 and start id 1, which runs the heartbeat as if the system had
        // started it.
        val controller = Robolectric.buildService(HeartbeatService::class.java).create().startCommand(0, 1)
        try {
            waitFor { "com.game" in AppLimits.blockedApps }
            assertTrue(AppLimits.isAppOverLimit(app, "com.game"))
            val cached = app.getSharedPreferences("limits_cache", Context.MODE_PRIVATE).getString("app_limits_body", "")!!
            assertTrue(cached.contains("com.game"))
            // The heartbeat runs in the foreground with a notification on the app's FG_CHANNEL_ID
            // channel.
            assertEquals(KidApp.FG_CHANNEL_ID, shadowOf(controller.get()).lastForegroundNotification.channelId)
        } finally {
            // destroy runs in finally, so the service stops even when an assertion fails.
            controller.destroy()
        }
    }

    @Test
    fun watchdogRestartsHeartbeatOnlyWhenActivated() {
        val job = Robolectric.buildService(WatchdogJobService::class.java).get()
        // Before activation, onStartJob with null parameters starts nothing.
        job.onStartJob(null)
        assertNull(shadowOf(app).nextStartedService)
        activate(server)
        job.onStartJob(null)
        assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun crashIsReportedThenHandedToThePriorHandler() {
        activate(server)
        var handed: Throwable? = null
        val error = IllegalStateException("boom")
        // The lambda plays the prior uncaught-exception handler. The crash is both posted as one
        // crash event whose stack trace contains the message and handed to that handler unchanged.
        CrashReportHandler(app) { _, e -> handed = e }.uncaughtException(Thread.currentThread(), error)
        assertEquals(error, handed)
        val event = server.requests("POST /event").single()
        assertEquals("crash", event.getString("kind"))
        assertTrue(event.getJSONObject("payload").getString("stack_trace").contains("boom"))
    }
}
