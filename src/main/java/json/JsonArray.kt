/*
 * Holds items in a mutable list, reads them by index with fallbacks instead of exceptions, and
 * serializes through JsonObject.unwrap into org.json.
 */
package json

/** The app's JSON array; its items are [values]. */
class JsonArray(val values: MutableList<Any?> = ArrayList()) {

    /**
     * An index out of range and a NULL item both give "".
     */
    fun optString(index: Int): String = values.getOrNull(index)?.takeIf { it != JsonObject.NULL }?.toString() ?: ""

    fun optJsonObject(index: Int): JsonObject? = values.getOrNull(index) as? JsonObject

    fun optNumber(index: Int): Number? = JsonObject.number(values.getOrNull(index))

    /**
     * Null is stored as JsonObject.NULL so that the slot survives serialization.
     */
    fun put(value: Any?): JsonArray = apply { values.add(value ?: JsonObject.NULL) }

    override fun toString(): String = JsonObject.unwrap(this).toString()
}
