package app.kids.background

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import app.kids.storage.KidAgentKeyStorage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.journeyapps.barcodescanner.ScanIntentResult
import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.BreakActivity
import io.dordelin.kids.R
import io.dordelin.kids.ScreenshotActivity
import io.dordelin.kids.ScreenshotService
import io.dordelin.kids.TasksActivity
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import java.util.HashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.TasksKt

/**
 * One class backs several callback interfaces. Kind picks the branch inside the shared methods,
 * and target must match what that branch casts it to.
 */
class CallbackDispatcher(
    val target: Any,
    val kind: Int,
) : d.b_2<Any?>, Sentry.OptionsConfiguration<SentryAndroidOptions>, V0.b_2<Any?>, U0.h<Cursor, Any?>, ScopeCallback,
    HintUtils.SentryHintFallback, Scope.IWithPropagationContext, OnCompleteListener<Any?>, o0.b_2 {

    /**
     * The no-arg form uses kind 11, which falls into the else branch of every when.
     */
    constructor() : this(h2.b_2.d, 11)

    override fun accept(context: PropagationContext) {
        TracingUtils.c(target as IScope, context)
    }

    override fun accept(hint: Any?, clazz: Class<*>) {
        when (kind) {
            15 -> HintUtils.a(target as ILogger, hint, clazz)
            else -> HintUtils.b(target as HintUtils.SentryNullableConsumer<*>, hint, clazz)
        }
    }

    override fun a(p0: Any?) {
        when (kind) {
            0 -> {
                val result = p0 as ScanIntentResult?
                val activity = target as ActivationActivity
                val contents = result?.contents
                if (contents != null) {
                    // Only the text after the last '/' is kept, so a scanned link and a bare code
                    // both yield the code. For example, "x/AB12CD34" gives "AB12CD34".
                    val cleaned = contents.substringAfterLast('/')
                    // Codes shorter than 8 characters are rejected. A null scan result or null
                    // contents does nothing.
                    if (cleaned.length >= 8) {
                        KidAgentKeyStorage.storeCode(activity, cleaned)
                        activity.activate(cleaned)
                    } else {
                        activity.showError(activity.getString(R.string.parent_phone_invalid))
                    }
                }
            }
            1 -> {
                p0 as Boolean?
                val activity = target as BreakActivity
                activity.loadBreakOverlay()
            }
            3 -> {
                val event = p0 as d.a_2?
                val activity = target as ScreenshotActivity
                // A null event throws here. The service starts only for RESULT_OK with data
                // present, and the activity finishes in every case.
                if (event!!.e == android.app.Activity.RESULT_OK && event.h != null) {
                    val intent = Intent(activity, ScreenshotService::class.java).apply {
                        putExtra("code", event.e)
                        putExtra("data", event.h)
                    }
                    activity.startForegroundService(intent)
                }
                activity.finish()
                // Zero animations mean the activity closes with no transition.
                @Suppress("deprecation")
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                val bmp = p0 as Bitmap?
                val activity = target as TasksActivity
                // A screenshot is uploaded only when there is a bitmap and lastTaskId is
                // non-negative. Otherwise the activity only refreshes.
                if (bmp != null && activity.lastTaskId >= 0L) {
                    activity.uploadScreenshot(activity.lastTaskId, bmp)
                } else {
                    activity.refresh()
                }
            }
        }
    }

    override fun apply(cursor: Cursor): Any? {
        val registry = target as U0.j_2
        // Rows come from the grouped query in kind 7 as (count, transport_name). Each count is
        // recorded with reason MESSAGE_TOO_OLD.
        while (cursor.moveToNext()) {
            val count = cursor.getInt(0)
            val transportName = cursor.getString(1)
            registry.M(count, Q0.c_2.MESSAGE_TOO_OLD, transportName)
        }
        return null
    }

    override fun b(): Any? {
        when (kind) {
            6 -> {
                val registry = (target as U0.c_2) as U0.j_2
                val builder = F0.i(2)
                val map = HashMap<Any?, Any?>()
                val database = registry.l()
                // The transaction is marked successful only after the list is built.
                // endTransaction runs even if the query or mapping throws.
                database.beginTransaction()
                try {
                    val receivedLogEventDroppedList = U0.j_2.P(
                        database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", emptyArray()),
                        EventStoreOp(registry, map, builder, 4),
                    ) as Q0.a_2
                    database.setTransactionSuccessful()
                    return receivedLogEventDroppedList
                } finally {
                    database.endTransaction()
                }
            }
            7 -> {
                val registry = (target as U0.d_2) as U0.j_2
                // For example, if a() returns 100_000_000 and j.d is 86_400_000, the cutoff is
                // 13_600_000.
                val cutoffMs = registry.h.a() - registry.j.d
                val database = registry.l()
                database.beginTransaction()
                try {
                    val args: Array<String> = arrayOf(cutoffMs.toString())
                    // Old events are counted per transport before deletion with the same cutoff.
                    // Both steps share one transaction so the counts match what gets deleted.
                    U0.j_2.P(
                        database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args),
                        CallbackDispatcher(registry, 10),
                    )
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    // Returns the number of deleted event rows.
                    return deleted
                } finally {
                    database.endTransaction()
                }
            }
            8 -> {
                val registry = (target as T0.l_2).i as U0.j_2
                val db = registry.l()
                db.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping last_metrics_upload_ms share one
                    // transaction, so neither is kept without the other.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=${registry.h.a()}").execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }
            else -> {
                val backendImplementation = target as T0.n_2
                @Suppress("UNCHECKED_CAST")
                val logEvents = (backendImplementation.b as U0.j_2).K(DispatchAdapter(2)) as Iterable<N0.k_2>
                for (logEvent in logEvents) {
                    backendImplementation.c.a(logEvent, 1, false)
                }
                return null
            }
        }
    }

    override fun c(configuration: o0.a_2): o0.c_2 {
        val context = target as Context
        val statusSourceResource = configuration.c
        val dbName = configuration.b
        // A null or empty name fails with IllegalArgumentException before anything is opened.
        require(!dbName.isNullOrEmpty()) {
            "Must set a non-null database name to a configuration that uses the no backup directory."
        }
        return p0.h(context, dbName!!, statusSourceResource, true, true)
    }

    override fun configure(androidOptions: SentryAndroidOptions) {
        // For this role, target must be the DSN string.
        androidOptions.dsn = target as String
        androidOptions.environment = "production"
        androidOptions.tracesSampleRate = 0.1
        // 10% of traces are sampled, and default PII is not sent.
        androidOptions.setSendDefaultPii(false)
    }

    override fun onComplete(task: Task<Any?>) {
        // Completes the deferred from the outcome of the task.
        TasksKt.a(target as CompletableDeferred<*>, task)
    }

    override fun run(scope: IScope) {
        when (kind) {
            12 -> SentryGestureListener.c(target as SentryGestureListener, scope)
            13 -> BufferCaptureStrategy.b(target as BufferCaptureStrategy, scope)
            else -> SessionCaptureStrategy.c(target as SessionCaptureStrategy, scope)
        }
    }
}
