package workstate

import futures.StateHolder

interface FutureHolder {
    val future: StateHolder
}

/** Identifies one started piece of work. */
class Token(val id: String)
