package app.scheduling

/** A host with a task queue; [dispatch] runs the callback of a kind. */
interface ScheduledHost {
    val queue: Any

    fun dispatch(kind: Int)
}
