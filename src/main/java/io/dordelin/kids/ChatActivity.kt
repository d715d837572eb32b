package io.dordelin.kids

import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.dispatch.TaskRunnable
import app.kids.background.ApiClient
import app.kids.background.ChatClickListener
import app.kids.background.ChatMarkReadTask
import app.kids.background.KidAgent
import json.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Chat with the parent: the conversation from the server, an input and send, paste, close. */
class ChatActivity : AppCompatActivity() {
    lateinit var scroll: ScrollView
    lateinit var input: EditText
    private lateinit var messages: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        scroll = ScrollView(this).apply { addView(messages) }
        input = EditText(this)
        val bar = LinearLayout(this)
        bar.addView(Button(this).apply { setText(R.string.chat_paste); setOnClickListener(ChatClickListener(this@ChatActivity, ChatClickListener.MODE_PASTE)) })
        bar.addView(Button(this).apply { setText(R.string.chat_send); setOnClickListener(ChatClickListener(this@ChatActivity, ChatClickListener.MODE_SEND)) })
        bar.addView(Button(this).apply { setText(2131820620); setOnClickListener(ChatClickListener(this@ChatActivity, ChatClickListener.MODE_CLOSE)) })
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(input)
            addView(bar)
        })
        lifecycleScope.launch {
            loadMessages()
            withContext(Dispatchers.IO) { ChatMarkReadTask(this@ChatActivity) }
        }
    }

    /** Shows the conversation from the server and scrolls to its end. */
    suspend fun loadMessages() {
        val agentId = KidAgent.getAgentId(this) ?: return
        val list = withContext(Dispatchers.IO) {
            runCatching {
                ApiClient.executeRequest(this@ChatActivity, "GET", "/chat/messages?agent_id=$agentId", null).use {
                    JsonObject(it.body?.string() ?: "{}").optJsonArray("messages")
                }
            }.getOrNull()
        } ?: return
        messages.removeAllViews()
        for (i in 0 until list.values.size) {
            val m = list.optJsonObject(i) ?: continue
            val who = getString(if (m.optString("sender", "") == "child") R.string.chat_me else R.string.chat_parent)
            messages.addView(TextView(this).apply { text = "$who: ${m.optString("text", "")}"; setPadding(0, 8, 0, 8) })
        }
        scroll.post(TaskRunnable(this, 1))
    }

    fun pasteFromClipboard() {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip ?: return
        if (clip.itemCount > 0) input.append(clip.getItemAt(0).coerceToText(this))
    }
}
