package results

/** A failed server call, handed to the UI in place of its result. */
class ResultFailure(val error: Throwable? = null)
