/*
 * Shows the chores screen as a vertical LinearLayout and starts a background thread running
 * TaskRunnable on each refresh. A finished chore is submitted by posting the agent id, the chore
 * id and a base64 JPEG of a camera preview to "/chores/submit". A camera result goes to
 * CallbackDispatcher and the server's answer to DispatchRunnable, so this class only builds the
 * layout and the requests.
 */
package io.dordelin.kids

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.dispatch.TaskRunnable
import app.dispatch2.DispatchRunnable
import app.kids.background.CallbackDispatcher
import app.kids.background.KidAgent
import app.kids.background.postInBackground
import json.JsonObject
import java.io.ByteArrayOutputStream

/** The chores set by the parent; a done chore is submitted, with a photo where one is asked for. */
class TasksActivity : AppCompatActivity() {
    lateinit var root: LinearLayout
    var lastTaskId = -1L
    lateinit var takePicture: ActivityResultLauncher<Void?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first in onCreate because AndroidX requires launchers to be registered before
        // the activity is started. TakePicturePreview delivers a Bitmap, or null when the user
        // cancels.
        takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { CallbackDispatcher(this, 2).onActivityResult(it) }
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setListContent(root, 3)
        refresh()
    }

    fun refresh() {
        Thread(TaskRunnable(this, 8)).start()
    }

    /** Submits the chore with the photo as its proof (JPEG, base64). */
    fun uploadScreenshot(taskId: Long, bitmap: Bitmap) {
        // Reset to -1, its starting value, before the request is queued.
        lastTaskId = -1L
        postInBackground(this, "/chores/submit", {
            // The JPEG is compressed at quality 85 of 100.
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
            // put takes the value first and the key second.
            JsonObject().put(KidAgent.getAgentId(this), "agent_id").put(taskId, "chore_id")
                .put(Base64.encodeToString(jpeg, Base64.NO_WRAP), "photo_jpeg_b64")
        }) { DispatchRunnable(this, it, 6) }
    }
}
