package app.kids.background

import scheduling.EventScheduler
import store.EventStore
import transport.TransportContext
import transport.TransportEvent

/** Kind 1 stores an encoded event for its transport while the store is locked. */
class EventStoreLoader(
    val scheduler: EventScheduler,
    val context: TransportContext,
    val event: TransportEvent,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 1) (scheduler.guard as EventStore).persist(context, event)
    }
}
