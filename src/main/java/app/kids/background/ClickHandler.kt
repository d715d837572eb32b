package app.kids.background

import android.view.View
import app.dispatch2.DispatchRunnable
import io.dordelin.kids.TasksActivity
import json.JsonObject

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
        postInBackground(activity, "/chores/submit", { JsonObject().put(KidAgent.getAgentId(activity), "agent_id").put(choreId, "chore_id") }) {
            DispatchRunnable(activity, it, 6)
        }
    }
}
