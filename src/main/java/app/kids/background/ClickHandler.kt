package app.kids.background

import android.view.View
import app.dispatch2.DispatchRunnable
import io.dordelin.kids.TasksActivity
import json.JsonObject
import results.ResultFailure

/**
 * Submit button of a chore: submits it at once, or, when it needs a photo, keeps its id in
 * lastTaskId and takes the picture that CallbackDispatcher hands to uploadScreenshot.
 */
class ClickHandler(val needsPhoto: Boolean, val activity: TasksActivity, val choreId: Long) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (needsPhoto) {
            activity.lastTaskId = choreId
            activity.takePicture.launch(null)
            return
        }
        Thread {
            val outcome: Any = runCatching {
                postJson(activity, "/chores/submit", JsonObject().put(KidAgent.getAgentId(activity), "agent_id").put(choreId, "chore_id"))
            }.getOrElse { ResultFailure(it) }
            activity.runOnUiThread(DispatchRunnable(activity, outcome, 6))
        }.start()
    }
}
