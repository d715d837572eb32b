/*
 * Pairs a StateHolder with a resolvable deferred result, and separately declares a guard that can
 * be released.
 */
package work

import futures.StateHolder

interface WorkRunner {
    val state: StateHolder
    val result: Deferred

    interface Deferred {
        fun resolve(): Any?
    }
}

interface WorkGuard {
    fun release()
}
