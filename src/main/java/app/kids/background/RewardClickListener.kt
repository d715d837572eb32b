package app.kids.background

import android.view.View
import app.dispatch2.DispatchRunnable
import io.dordelin.kids.RewardsActivity
import json.JsonObject

/** Redeems one reward on the server; the outcome goes to DispatchRunnable kind 5. */
class RewardClickListener(val activity: RewardsActivity, val rewardId: Long) : View.OnClickListener {
    override fun onClick(v: View?) {
        postInBackground(activity, "/stars/redeem", { JsonObject().put(KidAgent.getAgentId(activity), "agent_id").put(rewardId, "reward_id") }) {
            DispatchRunnable(it, activity, 5)
        }
    }
}
