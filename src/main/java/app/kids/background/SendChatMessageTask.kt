/*
 * The text is posted on the IO dispatcher, and the caller's context resumes afterward to reload
 * the conversation. runCatching swallows any failure, so messages reload whether or not the send
 * worked.
 */
package app.kids.background

import io.dordelin.kids.ChatActivity
import json.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts a chat message, then shows the conversation again. */
internal suspend fun SendChatMessageTask(activity: ChatActivity, text: String) {
    withContext(Dispatchers.IO) {
        runCatching { postJson(activity, "/chat/send", JsonObject().put(KidAgent.getAgentId(activity), "agent_id").put(text, "text")) }
    }
    activity.loadMessages()
}
