/*
 * Drives ActivationActivity under Robolectric against the server from standIn(). Each test reaches
 * the code step and submits a short code, a full token, a link or a scanned QR code. It then
 * checks either the saved binding or the error shown, together with the requests the server
 * recorded.
 */
package io.dordelin.kids

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import app.kids.background.KidAgent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()

    /**
     * JUnit builds a new instance, and so a new server, for each test; each server is closed here.
     */
    @After
    fun stop() = server.close()

    /**
     * Consent must be ticked before the next button leads to the code step.
     */
    private fun openCodeStep(): ActivationActivity {
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        activity.findViewById<CheckBox>(R.id.consent_check).isChecked = true
        activity.findViewById<Button>(R.id.next_button).performClick()
        return activity
    }

    private fun submit(code: String): ActivationActivity = openCodeStep().apply {
        codeInput.setText(code)
        claimButton.performClick()
    }

    private fun assertActivated(activity: ActivationActivity) {
        // Activation ends by finishing the activity after a server round trip, so the checks wait
        // for that first.
        waitFor { activity.isFinishing }
        val prefs = KidAgent.getPrefs(app)
        assertEquals(server.agents.keys.single(), prefs.getString("agent_id", null))
        assertEquals(server.agents.values.single().apiKey, prefs.getString("api_key", null))
        assertEquals(7L, prefs.getLong("account_id", 0))
        assertEquals(11L, prefs.getLong("child_id", 0))
        // A successful activation also sets setup_pending in kid_state and starts
        // HeartbeatService.
        assertTrue(app.getSharedPreferences("kid_state", Context.MODE_PRIVATE).getBoolean("setup_pending", false))
        assertEquals(HeartbeatService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun typedShortCodeIsExchangedAndClaimed() {
        val token = server.issueToken()
        // Spaces and lower case do not stop the short code from being exchanged for its token, and
        // the claim then carries that token.
        val activity = submit(" " + server.shortCodeOf(token).lowercase() + " ")
        assertActivated(activity)
        assertEquals(token, server.requests("POST /agent/claim").single().getString("token"))
    }

    @Test
    fun typedFullTokenIsClaimed() {
        val token = server.issueToken()
        assertActivated(submit(token))
        // The claim carries the typed token upper-cased.
        assertEquals(token.uppercase(), server.requests("POST /agent/claim").single().getString("token"))
    }

    @Test
    fun emptyUnknownAndRefusedCodesShowErrors() {
        // A blank code is rejected on the click itself, since no waitFor comes before this
        // assertion.
        assertEquals(app.getString(R.string.activation_code_required), submit("  ").errorText.text.toString())

        // An unknown eight-character code gets the generic error_code text.
        val unknownShort = submit("ZZZZ9999")
        waitFor { unknownShort.errorText.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_code), unknownShort.errorText.text.toString())

        val refused = submit("NOT-A-VALID-TOKEN")
        waitFor { refused.errorText.visibility == View.VISIBLE }
        // A refusal shows the server's own message, leaves the button enabled for another try and
        // saves no api_key.
        assertTrue(refused.errorText.text.contains("invalid or used token"))
        assertTrue(refused.claimButton.isEnabled)
        assertTrue(KidAgent.getPrefs(app).getString("api_key", null) == null)
    }

    @Test
    fun activationLinkSavesTheTokenAndTheOpenedActivityClaimsIt() {
        val token = server.issueToken()
        // Opening the activation link from MainActivity starts ActivationActivity and stores the
        // token under magic_token.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/activate/$token"))).setup().get()
        assertEquals(ActivationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(token, KidAgent.getPrefs(app).getString("magic_token", null))
        // A fresh ActivationActivity claims the stored token with no input, then clears
        // magic_token.
        assertActivated(Robolectric.buildActivity(ActivationActivity::class.java).setup().get())
        assertEquals(null, KidAgent.getPrefs(app).getString("magic_token", null))
    }

    @Test
    fun scannedQrUsesTheTextAfterTheLastSlash() {
        // Returns the scanned text as SCAN_RESULT to the request that the scan button started.
        fun scan(text: String): ActivationActivity = openCodeStep().apply {
            scanButton.performClick()
            val request = shadowOf(this).nextStartedActivityForResult
            shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        }
        // The tail "AB12" is refused locally with parent_phone_invalid and never reaches the claim
        // endpoint.
        assertEquals(app.getString(R.string.parent_phone_invalid), scan("https://x/AB12").errorText.text.toString())
        assertTrue(server.requests("POST /agent/claim").isEmpty())

        val activity = scan("https://updates.example/activate/AB12CD34")
        // AB12CD34 was never issued, so the claim fails. Waiting for the error makes sure the
        // request has been recorded.
        waitFor { activity.errorText.visibility == View.VISIBLE }
        assertEquals("AB12CD34", server.requests("POST /agent/claim").single().getString("token"))
    }
}
