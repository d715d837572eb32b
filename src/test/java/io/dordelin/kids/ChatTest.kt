/*
 * Opens ChatActivity for an agent whose server holds one unread parent message. The tests check
 * that the conversation is shown and marked read, that sending trims and posts the text, and that
 * the paste and close buttons work. Screen text is read from the TextViews under the chat's scroll
 * view.
 */
package io.dordelin.kids

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = standIn()
    /**
     * One unread message from the parent gives the opened chat something to show and to mark as
     * read.
     */
    private val agent = activate(server).apply {
        messages.put(JSONObject().put("sender", "parent").put("text", "Dinner at 7").put("read", false))
    }

    @After
    fun stop() = server.close()

    private fun lines(chat: ChatActivity) = views(chat.scroll).filterIsInstance<TextView>().map { it.text.toString() }

    private fun button(chat: ChatActivity, label: Int) =
        views(chat.window.decorView).filterIsInstance<Button>().first { it.text == app.getString(label) }

    private fun openChat(): ChatActivity {
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        // Loading and marking read both go through the server, so both are awaited and every test
        // starts from a settled screen.
        waitFor { lines(chat).isNotEmpty() && server.requests("POST /chat/mark_read").isNotEmpty() }
        return chat
    }

    @Test
    fun openingShowsTheConversationAndMarksItRead() {
        val chat = openChat()
        assertEquals(listOf(app.getString(R.string.chat_parent) + ": Dinner at 7"), lines(chat))
        assertTrue(agent.messages.getJSONObject(0).getBoolean("read"))
    }

    @Test
    fun sendPostsTheMessageAndShowsItButBlankInputStays() {
        val chat = openChat()
        chat.input.setText("   ")
        button(chat, R.string.chat_send).performClick()
        // Input that is only whitespace is left as typed.
        assertEquals("   ", chat.input.text.toString())
        chat.input.setText(" On my way ")
        button(chat, R.string.chat_send).performClick()
        // The input is cleared on the click, before the server has answered.
        assertEquals("", chat.input.text.toString())
        waitFor { lines(chat).size == 2 }
        assertEquals(app.getString(R.string.chat_me) + ": On my way", lines(chat)[1])
        // Leading and trailing spaces are trimmed in the sent text as well as in the displayed
        // line.
        assertEquals("On my way", server.requests("POST /chat/send").single().getString("text"))
    }

    @Test
    fun pastePutsTheClipboardTextInTheInputAndCloseEndsTheChat() {
        val chat = openChat()
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("x", "see you"))
        button(chat, R.string.chat_paste).performClick()
        assertEquals("see you", chat.input.text.toString())
        // The close button is the last Button in the window.
        views(chat.window.decorView).filterIsInstance<Button>().last().performClick()
        assertTrue(chat.isFinishing)
    }
}
