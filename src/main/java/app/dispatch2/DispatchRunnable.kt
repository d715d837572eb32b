/*
 * Executes one of a set of small posted actions, chosen by an integer kind, after casting target
 * and argument to the types that kind expects. Several kinds rebuild an activity screen from JSON
 * (reward and chore lists), show toasts after a redeem or submit outcome, or check a parent PIN.
 * Others finish a scheduled job, release a guard after running work, carry cancellation between
 * futures, or post a delayed worker on the main looper. The object holds nothing besides its three
 * constructor values, so each run only reads or changes the target and argument it was built with.
 */
package app.dispatch2

import filters.FilterResult
import listeners.ListenerEntry
import tracker.ListenerDispatcher
import futures.CancelledState
import futures.ResultFuture
import results.ResultFailure
import security.ParentPin
import app.kid.resetBreakState
import androidx.core.os.HandlerCompat
import app.kids.background.ClickHandler
import app.kids.background.ProtectionState
import app.kids.background.RewardClickListener
import app.kids.background.WorkerTask
import work.WorkGuard
import work.WorkRunner
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import io.dordelin.kids.BreakActivity
import io.dordelin.kids.R
import io.dordelin.kids.RewardsActivity
import io.dordelin.kids.TasksActivity
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.Random
import workstate.FutureHolder
import androidx.work.impl.StartStopToken
import json.JsonArray
import json.JsonObject
import scheduler.TokenDispatcher
import listenable.InnerFuture

/**
 * Runnable that performs one of several posted actions, selected by [kind],
 * on [target] with [argument].
 */
class DispatchRunnable(
    val target: Any?,
    val argument: Any?,
    val kind: Int
) : Runnable {

    /**
     * Each kind expects its own target and argument types and casts them without checks, so a
     * mismatched pair throws ClassCastException when run. Any other kind falls to the last
     * branch.
     */
    override fun run() {
        when (kind) {
            // The typeface is passed through unchanged, so a null argument reaches the callback as
            // null.
            0 -> {

                    (target as FontCallback).onTypefaceLoaded(argument as Typeface?)

            }
            1 -> {

                    // The list cast is unchecked because of erasure, so a wrong element type only
                    // fails when an entry is read inside the loop.
                    val entries = target as List<ListenerEntry>
                    val dispatcher = argument as ListenerDispatcher
                    entries.forEach { entry ->
                        val filter = entry.filter
                        // Each entry gets its own result: Found wrapping the filter's value when
                        // the filter matches the dispatcher key, otherwise Empty.
                        val result = if (filter.matches(dispatcher.key))
                            FilterResult.Found(filter.value())
                        else FilterResult.Empty
                        // Whatever trySend returns is ignored here, so nothing reacts to a result
                        // that could not be sent.
                        entry.sink.channel.trySend(result)
                    }

            }
            2 -> {

                    val w = target as WorkRunner
                    val f = argument as ResultFuture
                    // Cancellation wins: a cancelled runner cancels the future with interruption
                    // allowed, and the future is never linked to the resolved result.
                    if (w.state.value is CancelledState) {
                        f.cancel(true)
                    } else {
                        f.setFuture(w.result.resolve())
                    }

            }
            3 -> {

                    val act = target as BreakActivity
                    // The break is reset and ended only when a PIN is set and the entered one
                    // checks as UNLOCKED; the return skips the error script. With no PIN set, any
                    // entry falls through to the error path.
                    if (ParentPin.isPinSet(act)) {
                        val pin = argument as String
                        if (ParentPin.checkPin(act, pin) == ProtectionState.UNLOCKED) {
                            act.resetBreakState()
                            act.endBreak()
                            return
                        }
                    }
                    // Shows the wrong-PIN message in the pinErr element, then clears and refocuses
                    // pinInput; each element is touched only if the page has it, and no result
                    // callback is passed.
                    act.web.evaluateJavascript(
                        "(function(){var p=document.getElementById('pinErr');if(p)p.textContent='" +
                            act.getString(R.string.parental_pin_wrong) + "';" +
                            "var i=document.getElementById('pinInput');if(i){i.value='';i.focus();}})();",
                        null,
                    )

            }
            4 -> {

                    val act = target as RewardsActivity
                    // The screen is rebuilt from scratch on every run, so rows from an earlier
                    // load never pile up.
                    act.root.removeAllViews()
                    val data = argument as JsonObject?
                    // Counter at the top (largest text).
                    act.counter = data?.optInt(0, "balance") ?: 0
                    // The balance is stored on the activity rather than kept local because every
                    // row below compares its cost against it; a null payload shows ⭐ 0.
                    val counterTv = TextView(act).apply {
                        text = "⭐ ${act.counter}"
                        textSize = 40f
                        setTypeface(null, Typeface.BOLD)
                        setTextColor(Color.parseColor("#3E5C7E"))
                        gravity = Gravity.CENTER
                    }
                    act.root.addView(counterTv)
                    val captionTv = TextView(act).apply {
                        text = act.getString(R.string.rewards_counter_caption)
                        gravity = Gravity.CENTER
                        setTextColor(Color.parseColor("#5C7494"))
                        setPadding(0, 0, 0, 32)
                    }
                    act.root.addView(captionTv)
                    val arr: JsonArray? = data?.optJsonArray("rewards")
                    // A missing or empty rewards array still leaves the counter and caption on
                    // screen, followed by one empty-state line.
                    if (arr == null || arr.values.isEmpty()) {
                        act.root.addView(TextView(act).apply {
                            text = act.getString(R.string.rewards_empty)
                            setTextColor(Color.parseColor("#5C7494"))
                            gravity = Gravity.CENTER
                        })
                        return
                    }
                    for (i in 0 until arr.values.size) {
                        // Elements that are not objects are skipped with continue, so fewer rows
                        // than array elements can appear.
                        val obj = arr.optJsonObject(i) ?: continue
                        val rewardId = obj.optLong("id", 0L)
                        val cost = obj.optInt(0, "cost_stars")
                        // Each row holds the icon, then a text with weight 1 and zero width that
                        // takes the spare space, then the action button.
                        val row = LinearLayout(act).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(24, 20, 24, 20)
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { bottomMargin = 16 }
                            setBackgroundColor(Color.WHITE)
                        }
                        row.addView(TextView(act).apply {
                            text = obj.optString("icon", "🎁")
                            textSize = 28f
                        })
                        row.addView(TextView(act).apply {
                            text = "  ${obj.optString("title", "")}\n" +
                                "  ⭐ $cost"
                            textSize = 16f
                            setTextColor(Color.parseColor("#0F1F33"))
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f,
                            )
                        })
                        // Example: a balance of 10 against a cost of 12 gives a disabled button
                        // with the cannot-afford text, while a cost of exactly 10 is affordable
                        // because the check is >=. The listener is attached either way, but a
                        // disabled button delivers no clicks.
                        val canAfford = act.counter >= cost
                        row.addView(Button(act).apply {
                            text = act.getString(
                                if (canAfford) R.string.rewards_redeem
                                else R.string.rewards_cannot_afford
                            )
                            isEnabled = canAfford
                            setOnClickListener(RewardClickListener(act, rewardId))
                        })
                        act.root.addView(row)
                    }

            }
            5 -> {

                    val act = argument as RewardsActivity
                    // Any target that is not a ResultFailure, null included, counts as success and
                    // gives a long toast plus a refresh. A failure gives a short toast and leaves
                    // the screen as it is.
                    if (target !is ResultFailure) {
                        Toast.makeText(
                            act,
                            act.getString(R.string.rewards_redeemed),
                            Toast.LENGTH_LONG,
                        ).show()
                        act.refresh()
                    } else {
                        Toast.makeText(
                            act,
                            act.getString(R.string.rewards_insufficient),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }

            }
            6 -> {

                    // Unlike the rewards outcome, the refresh runs after both outcomes; only the
                    // toast text depends on whether the argument is a ResultFailure.
                    val act = target as TasksActivity
                    Toast.makeText(
                        act,
                        act.getString(
                            if (argument !is ResultFailure) R.string.tasks_submit_ok
                            else R.string.tasks_submit_failed
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()
                    act.refresh()

            }
            7 -> {

                    val act = target as TasksActivity
                    // A null payload or a missing chores array yields null here and leads to the
                    // empty-state view after the screen is cleared.
                    val arr: JsonArray? = (argument as JsonObject?)?.optJsonArray("chores")
                    act.root.removeAllViews()
                    if (arr == null || arr.values.isEmpty()) {
                        act.root.addView(TextView(act).apply {
                            text = act.getString(R.string.tasks_empty)
                            gravity = Gravity.CENTER
                            setTextColor(Color.parseColor("#5C7494"))
                        })
                        return
                    }
                    for (i in 0 until arr.values.size) {
                        val obj = arr.optJsonObject(i) ?: continue
                        val choreId = obj.optLong("id", 0L)
                        // needs_photo is compared with 1, so only that exact value marks the chore
                        // as needing a photo and adds the camera mark to its text.
                        val needsPhoto = obj.optInt(0, "needs_photo") == 1
                        val status = obj.optString("my_status", "open")
                        val row = LinearLayout(act).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(24, 20, 24, 20)
                            setBackgroundColor(Color.WHITE)
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { bottomMargin = 16 }
                        }
                        row.addView(TextView(act).apply {
                            text = obj.optString("title", "") + "\n" +
                                "⭐ ${obj.optInt(0, "reward_stars")}" +
                                (if (needsPhoto) "  📷" else "")
                            setTextColor(Color.parseColor("#0F1F33"))
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f,
                            )
                        })
                        // Only submitted and approved disable the button; open or any other status
                        // leaves it clickable with the submit text. Example: status approved shows
                        // ✓ and is disabled.
                        val submitted = status == "submitted" || status == "approved"
                        row.addView(Button(act).apply {
                            text = if (status == "submitted") act.getString(R.string.tasks_submitted)
                            else if (status == "approved") "✓"
                            else act.getString(R.string.tasks_submit)
                            isEnabled = !submitted
                            setOnClickListener(ClickHandler(needsPhoto, act, choreId))
                        })
                        act.root.addView(row)
                    }

            }
            9 -> {

                    val jobInfoService = target as JobInfoSchedulerService
                    // Passing false tells the job scheduler that this job does not need to be
                    // rescheduled.
                    jobInfoService.jobFinished(argument as JobParameters, false)

            }
            11 -> {

                    val runnable = argument as Runnable
                    val guard = target as WorkGuard
                    // The finally block releases the guard even when the runnable throws, and the
                    // exception still propagates out of run.
                    try {
                        runnable.run()
                    } finally {
                        guard.release()
                    }

            }
            12 -> {

                    // From API 28 an asynchronous main-thread handler is used, so its messages are
                    // not held back by synchronization barriers; older versions use a plain
                    // handler.
                    val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        HandlerCompat.createAsync(Looper.getMainLooper())
                    } else {
                        Handler(Looper.getMainLooper())
                    }
                    // nextInt(1000) gives 0 to 999, so the worker runs 5000 to 5999 ms later; for
                    // example, 437 becomes a delay of 5437 ms.
                    val delayMs = Random().nextInt(1000)
                    handler.postDelayed(
                        WorkerTask(argument as Context, 2),
                        (delayMs + 5000).toLong(),
                    )

            }
            21 -> {

                    val futureHolder = target as FutureHolder
                    val dispatched = argument as InnerFuture
                    // Only cancellation is forwarded; a holder future in any other state leaves
                    // the inner future untouched.
                    if (futureHolder.future.state is CancelledState) {
                        dispatched.cancel(true)
                    }

            }
            else -> {

                    val dispatcher = target as TokenDispatcher
                    // Every other kind ends up here and stops the token's work with
                    // reason code 3.
                    dispatcher.launcher.stopWork(argument as StartStopToken, 3)

            }
        }
    }
}
