package listeners

import filters.Filter
import filters.FilterResult
import kotlinx.coroutines.channels.SendChannel

/** A listener: its filter and the channel its results go to. */
class ListenerEntry(val filter: Filter, val sink: Sink) {
    class Sink(val channel: SendChannel<FilterResult>)
}
