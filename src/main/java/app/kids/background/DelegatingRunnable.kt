/*
 * Runs one of three deferred actions chosen by kind, using four untyped slots whose meaning
 * depends on that kind. Kind 0 posts an event body to the API. Kind 1 encodes a transport event
 * through its registered backend and stores it under the event store's lock. Any other kind
 * cancels a work item on every scheduler and then schedules again. Each slot must hold the exact
 * type its branch casts to, because the casts sit outside the error handling.
 */
package app.kids.background

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import backends.DefaultTransportBackend
import json.JsonObject
import scheduling.EventScheduler
import store.EventStore
import transport.TransportContext
import transport.TransportEvent

/**
 * Runnable that runs one of several deferred tasks, chosen by [kind], on the
 * values captured in [first] to [fourth].
 */
class DelegatingRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val ctx = first as Context
                val agentId = second as String
                val eventKind = third as String
                val payload = fourth as JsonObject
                // Any failure while building or sending the request is swallowed, and the response
                // is closed at once.
                runCatching {
                    val body = JsonObject()
                    // put takes the value first and the key second.
                    body.put(agentId, "agent_id")
                    body.put(eventKind, "kind")
                    body.put(payload, "payload")
                    ApiClient.executeRequest(ctx, "POST", "/event", body).close()
                }
            }
            1 -> {
                val self = first as EventScheduler
                val transportContext = second as TransportContext
                // Kind 1 leaves the third slot unused.
                val eventInternal = fourth as TransportEvent
                val logger = EventScheduler.logger
                try {
                    // The backend is looked up by the context's backend name.
                    val backend = self.backendRegistry.get(transportContext.backendName)
                    if (backend == null) {
                        val message = "Transport backend '${transportContext.backendName}' is not registered"
                        logger.warning(message)
                        IllegalArgumentException(message)
                    } else {
                        val encoded = (backend as DefaultTransportBackend).prepareEvent(eventInternal)
                        val loader = EventStoreLoader(self, transportContext, encoded, 1)
                        (self.guard as EventStore).runLocked(loader)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                }
            }
            else -> {
                // Every kind other than 0 and 1 lands here.
                @Suppress("UNCHECKED_CAST")
                val schedulers = first as List<Scheduler>
                // The work is cancelled on every scheduler in the list before the same list is
                // handed to Schedulers.schedule.
                for (scheduler in schedulers) {
                    scheduler.cancel((second as WorkGenerationalId).workSpecId)
                }
                Schedulers.schedule(third as Configuration, fourth as WorkDatabase, schedulers)
            }
        }
    }
}
