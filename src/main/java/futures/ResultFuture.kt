package futures

/** The state of a future once it was cancelled. */
object CancelledState

interface ResultFuture {
    fun cancel(mayInterrupt: Boolean): Boolean

    fun setFuture(future: Any?): Boolean
}

/** A value that can be read, and its state. */
interface StateHolder {
    val value: Any?
    val state: Any?
}
