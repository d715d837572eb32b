/*
 * Two plain holders: a backend name, and an event's raw payload bytes.
 */
package transport

class TransportContext(val backendName: String)

class TransportEvent(val payload: ByteArray)
