package app.kids.background

import io.dordelin.kids.ChatActivity

/** Marks the chat as read for this device's agent id; request failures are ignored. */
internal suspend fun ChatMarkReadTask(activity: ChatActivity) {
    val agentId = KidAgent.getAgentId(activity) ?: return
    // The response is closed at once. Thrown errors, including those from close, are swallowed.
    runCatching { ApiClient.executeRequest(activity, "POST", "/chat/mark_read?agent_id=$agentId", null).close() }
}
