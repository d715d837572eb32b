package app.kids.background

import android.content.Context
import json.JsonObject

/** Records an uncaught exception as a "crash" event, then hands it to the prior handler. */
class CrashReportHandler(private val context: Context, private val prior: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            val payload = JsonObject().put(error.stackTraceToString(), "stack_trace").put(thread.name, "thread")
            // Sent on its own thread (no network on the main one), waiting at most 3 s.
            val sender = Thread(DelegatingRunnable(context, KidAgent.getAgentId(context) ?: "", "crash", payload, 0))
            sender.start()
            sender.join(3000)
        } catch (_: Throwable) {}
        prior?.uncaughtException(thread, error)
    }
}
