/*
 * Bridges org.json and Kotlin maps. Text is parsed by JSONTokener and converted by wrap into
 * nested JsonObject and JsonArray values, and toString converts back through unwrap. Missing
 * values are kept as NULL rather than null, and the opt readers return their default when a key is
 * absent, NULL or of another type.
 */
package json

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The app's JSON object. Values are String, Number, Boolean, JsonObject, JsonArray or [NULL];
 * `put` takes the value first and the key second, `optInt` the default first.
 */
class JsonObject(val map: MutableMap<String, Any?> = LinkedHashMap()) {

    /**
     * Malformed text throws from JSONTokener. Well-formed text whose top level is an array or a
     * scalar, such as "[1]", does not wrap to a JsonObject and throws IllegalArgumentException.
     */
    constructor(text: String) : this((wrap(JSONTokener(text).nextValue()) as? JsonObject ?: throw IllegalArgumentException("Not a JSON object")).map)

    fun put(value: Any?, key: String): JsonObject = apply { map[key] = value ?: NULL }

    fun opt(key: String?): Any? = map[key]

    fun has(key: String): Boolean = map.containsKey(key)

    /**
     * True for an absent key as well as for a stored NULL.
     */
    fun isNull(key: String): Boolean = map[key] == null || map[key] == NULL

    /**
     * Non-string values are turned into text, so a stored 5 reads as "5".
     */
    fun optString(key: String, default: String): String = map[key]?.takeIf { it != NULL }?.toString() ?: default

    /**
     * The default comes first and the key second. A string such as "12.7" parses to 12.7 and
     * truncates to 12.
     */
    fun optInt(default: Int, key: String): Int = number(map[key])?.toInt() ?: default

    fun optLong(key: String, default: Long): Long = number(map[key])?.toLong() ?: default

    /**
     * Strings are matched ignoring case, so "TRUE" gives true and "yes" gives the default. Numbers
     * are not read as booleans.
     */
    fun optBoolean(key: String?, default: Boolean): Boolean = when (val v = map[key]) {
        is Boolean -> v
        is String -> v.lowercase().toBooleanStrictOrNull() ?: default
        else -> default
    }

    fun optJsonObject(key: String): JsonObject? = map[key] as? JsonObject

    fun optJsonArray(key: String): JsonArray? = map[key] as? JsonArray

    override fun toString(): String = unwrap(this).toString()

    companion object {
        val NULL: Any = JSONObject.NULL

        // Numbers pass through, strings are parsed as Double, and anything else gives null.
        internal fun number(v: Any?): Number? = v as? Number ?: (v as? String)?.toDoubleOrNull()

        internal fun wrap(v: Any?): Any? = when (v) {
            is JSONObject -> JsonObject().also { o -> v.keys().forEach { k -> o.map[k] = wrap(v.get(k)) } }
            is JSONArray -> JsonArray().also { a -> for (i in 0 until v.length()) a.values.add(wrap(v.get(i))) }
            else -> v
        }

        internal fun unwrap(v: Any?): Any? = when (v) {
            is JsonObject -> JSONObject().also { o -> v.map.forEach { (k, x) -> o.put(k, unwrap(x)) } }
            is JsonArray -> JSONArray().also { a -> v.values.forEach { a.put(unwrap(it)) } }
            // A raw null becomes JSONObject.NULL, because JSONObject.put with null would drop the
            // key.
            null -> NULL
            else -> v
        }
    }
}
