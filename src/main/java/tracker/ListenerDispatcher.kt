/*
 * Exposes a single nullable key of any type.
 */
package tracker

interface ListenerDispatcher {
    val key: Any?
}
