package app.kids.background

import android.view.View
import androidx.lifecycle.lifecycleScope
import io.dordelin.kids.ChatActivity
import kotlinx.coroutines.launch

/**
 * Multi-purpose click listener for ChatActivity. The [mode] argument chooses the action:
 *   MODE_SEND  — take the trimmed text from the input, clear it and dispatch SendChatMessageTask
 *                on the lifecycle scope.
 *   MODE_PASTE — call [ChatActivity.pasteFromClipboard].
 *   MODE_CLOSE — finish the activity.
 */
internal class ChatClickListener(private val activity: ChatActivity, private val mode: Int) : View.OnClickListener {
    companion object {
        const val MODE_SEND = 0
        const val MODE_PASTE = 1
        const val MODE_CLOSE = 2
    }
    override fun onClick(v: View?) {
        // Any mode other than SEND or PASTE closes the activity.
        when (mode) {
            MODE_SEND -> {
                val text = activity.input.text.toString().trim()
                // Whitespace-only input is neither sent nor cleared.
                if (text.isNotEmpty()) {
                    // The field is cleared before the send coroutine is launched.
                    activity.input.text.clear()
                    activity.lifecycleScope.launch { SendChatMessageTask(activity, text) }
                }
            }
            MODE_PASTE -> activity.pasteFromClipboard()
            else -> activity.finish()
        }
    }
}
