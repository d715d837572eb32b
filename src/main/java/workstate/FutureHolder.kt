/*
 * Exposes a single StateHolder as its future.
 */
package workstate

import futures.StateHolder

interface FutureHolder {
    val future: StateHolder
}
