/*
 * Tests the screenshot path. A screenshot command queued on the server and fetched by
 * fetchCommands opens a consent activity. That activity requests capture consent through a
 * result-returning activity and, if it gets one, passes the result code and data to the screenshot
 * service. The service's upload sends a bitmap as a base64 PNG. consentScreen performs the first
 * half, so each test can feed the pending consent request a granted or a refused result.
 */
package io.dordelin.kids

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import background.fetchCommands
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenshotTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()

    @After
    fun stop() = server.close()

    /** The screenshot command opens the consent screen; returns it with the consent request it made. */
    private fun consentScreen(): Pair<ScreenshotActivity, Intent> {
        val agent = activate(server)
        server.queueCommand(agent.id, JSONObject().put("type", "screenshot"))
        // getOrThrow turns a failed fetch into a test failure.
        fetchCommands(app).getOrThrow()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, opened.component!!.className)
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, opened).setup().get()
        // The consent request is the activity's pending start-for-result, read through its shadow.
        return activity to shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun grantedConsentStartsTheServiceWithItsResult() {
        val (activity, consent) = consentScreen()
        // The token extra lets the test confirm that this same data intent is forwarded to the
        // service, nested under the data extra.
        val data = Intent().putExtra("token", 5)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, data)
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenshotService::class.java.name, started.component!!.className)
        // The result code is passed on under code; if the code were missing, 0 would be read and
        // fail the check.
        assertEquals(Activity.RESULT_OK, started.getIntExtra("code", 0))
        @Suppress("DEPRECATION")
        assertEquals(5, started.getParcelableExtra<Intent>("data")!!.getIntExtra("token", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedConsentStartsNothing() {
        val (activity, consent) = consentScreen()
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        // A cancelled consent starts no service, and the activity still finishes.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun capturedScreenIsUploadedAsPng() {
        activate(server)
        val screen = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        assertTrue(ScreenshotService.uploadScreenshot(app, screen))
        // Decoding both the base64 text and the image proves the upload is a readable image with
        // the original 4×3 size.
        val png = Base64.decode(server.requests("POST /screenshot").single().getString("png_b64"), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(4, decoded.width)
        assertEquals(3, decoded.height)
    }
}
