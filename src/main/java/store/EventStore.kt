/*
 * Declares a way to run work under the store's lock and a way to persist an event together with
 * its transport context.
 */
package store

import transport.TransportContext
import transport.TransportEvent

interface EventStore {
    fun runLocked(work: Runnable)

    fun persist(context: TransportContext, event: TransportEvent)
}
