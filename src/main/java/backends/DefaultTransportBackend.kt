package backends

import transport.TransportEvent

interface DefaultTransportBackend {
    fun prepareEvent(event: TransportEvent): TransportEvent
}
