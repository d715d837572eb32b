package text

object Messages {
    /** The status text followed by the motivation lines (each already starts on a new line). */
    fun withMotivation(base: String, lines: String): String = base + lines
}
