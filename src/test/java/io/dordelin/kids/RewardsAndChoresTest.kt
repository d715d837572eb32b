/*
 * Tests the rewards and chores screens. Rewards placed on the server and chores placed on the
 * agent are drawn as rows with buttons. Redeeming or submitting posts to the server and changes
 * the agent's state and the screen. Each test instance activates an agent, and the test sets its
 * balance, rewards or chores before building the activity. Content appears only after setup, so
 * the screen helpers wait on the root's child count before returning. texts and buttons split the
 * view tree, in tree order, into plain labels and buttons, which the tests index by position.
 */
package io.dordelin.kids

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RewardsAndChoresTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()
    private val agent = activate(server)

    @After
    fun stop() = server.close()

    /**
     * Button extends TextView, so buttons are filtered out here, leaving only label texts.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

    private fun buttons(root: View) = views(root).filterIsInstance<Button>()

    private fun rewardsScreen(): RewardsActivity {
        // A balance of 30 affords Cinema at 20 stars but not Bike at 100.
        agent.balance = 30
        server.rewards.put(JSONObject().put("id", 1).put("title", "Cinema").put("cost_stars", 20).put("icon", "🎬"))
        server.rewards.put(JSONObject().put("id", 2).put("title", "Bike").put("cost_stars", 100))
        val activity = Robolectric.buildActivity(RewardsActivity::class.java).setup().get()
        // The screen is only used once the root holds more than two children, which the tests take
        // to mean the rewards have loaded.
        waitFor { activity.root.childCount > 2 }
        return activity
    }

    @Test
    fun balanceAndRewardsAreDrawnAndAnAffordableOneIsRedeemed() {
        val activity = rewardsScreen()
        // The first label is the balance, prefixed with a star.
        assertEquals("⭐ 30", texts(activity.root)[0])
        val (cinema, bike) = buttons(activity.root)
        assertTrue(cinema.isEnabled)
        assertFalse(bike.isEnabled)
        assertEquals(app.getString(R.string.rewards_cannot_afford), bike.text.toString())
        cinema.performClick()
        // Redeeming Cinema costs 20 stars, leaving 30 − 20 = 10, both on screen and on the agent.
        waitFor { texts(activity.root).firstOrNull() == "⭐ 10" }
        assertEquals(app.getString(R.string.rewards_redeemed), ShadowToast.getTextOfLatestToast())
        assertEquals(10, agent.balance)
    }

    @Test
    fun refusedRedeemToastsInsufficientStars() {
        val activity = rewardsScreen()
        // The balance is lowered on the agent after the screen has loaded 30, so the 20-star
        // redeem is refused while the screen still shows 30.
        agent.balance = 5
        buttons(activity.root)[0].performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.rewards_insufficient) }
        assertEquals("⭐ 30", texts(activity.root)[0])
    }

    private fun choresScreen(): TasksActivity {
        // Four chores are set up: 1 open without a photo, 2 open needing a photo, 3 submitted and
        // 4 approved. needs_photo is given as 0 or 1.
        for ((id, photo, status) in listOf(Triple(1, 0, "open"), Triple(2, 1, "open"), Triple(3, 0, "submitted"), Triple(4, 0, "approved"))) {
            agent.chores.put(JSONObject().put("id", id).put("title", "Chore $id").put("reward_stars", 5).put("needs_photo", photo).put("my_status", status))
        }
        val activity = Robolectric.buildActivity(TasksActivity::class.java).setup().get()
        // One root child per chore, so four children means all four rows are drawn.
        waitFor { activity.root.childCount == 4 }
        return activity
    }

    @Test
    fun choresAreDrawnWithTheirStatusAndOneWithoutPhotoIsSubmitted() {
        val activity = choresScreen()
        // Only the two open chores have enabled buttons, and the submitted chore's button reads
        // tasks_submitted.
        assertEquals(listOf(true, true, false, false), buttons(activity.root).map { it.isEnabled })
        assertEquals(app.getString(R.string.tasks_submitted), buttons(activity.root)[2].text.toString())
        // The second label belongs to chore 2, which needs a photo, and it ends with the camera
        // mark.
        assertTrue(texts(activity.root)[1].endsWith("📷"))
        buttons(activity.root)[0].performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.tasks_submit_ok) }
        // Submitting chore 1 changes its status on the agent. Its button is disabled only after
        // the list is drawn again.
        assertEquals("submitted", agent.chores.getJSONObject(0).getString("my_status"))
        waitFor { !buttons(activity.root)[0].isEnabled }
    }

    @Test
    fun choreNeedingAPhotoUploadsThePicture() {
        val activity = choresScreen()
        buttons(activity.root)[1].performClick()
        // Tapping a chore that needs a photo stores its id in lastTaskId and starts a camera
        // activity for a result instead of submitting.
        assertEquals(2L, activity.lastTaskId)
        val camera = shadowOf(activity).nextStartedActivityForResult
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The camera result carries an 8×8 bitmap under data. It is uploaded as a non-empty base64
        // JPEG together with chore id 2, and lastTaskId then returns to −1.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        waitFor { server.requests("POST /chores/submit").isNotEmpty() }
        val submit = server.requests("POST /chores/submit").single()
        assertEquals(2, submit.getInt("chore_id"))
        assertTrue(submit.getString("photo_jpeg_b64").isNotEmpty())
        assertEquals("submitted", agent.chores.getJSONObject(1).getString("my_status"))
        assertEquals(-1L, activity.lastTaskId)
    }

    @Test
    fun closeButtonsEndTheScreens() {
        // The tasks screen is built here without any chores set up. On both screens the close
        // button is the last Button in the window.
        for (activity in listOf(rewardsScreen(), Robolectric.buildActivity(TasksActivity::class.java).setup().get())) {
            buttons(activity.window.decorView).last().performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
