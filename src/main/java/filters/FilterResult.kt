package filters

/** What a listener's filter gives for a key. */
sealed class FilterResult {
    class Found(val value: Any?) : FilterResult()

    object Empty : FilterResult()
}

interface Filter {
    fun matches(key: Any?): Boolean

    fun value(): Any?
}
