/*
 * Holds a content URI and a flag for whether changes under descendant URIs should also count. It
 * is a value type: two triggers are equal, and hash alike, when both the URI and the flag match.
 */
package app.work2

import android.net.Uri

class ContentUriTrigger(@JvmField val uri: Uri, @JvmField val triggersForDescendants: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check, not instanceof, so a subclass instance never equals a
        // ContentUriTrigger.
        if (other == null || ContentUriTrigger::class.java != other.javaClass) return false
        val that = other as ContentUriTrigger
        if (uri != that.uri) return false
        return triggersForDescendants == that.triggersForDescendants
    }

    override fun hashCode(): Int {
        var result: Int = uri.hashCode()
        // Standard 31-multiplier combination of the two fields, so equal triggers produce the same
        // hash.
        result = 31 * result + triggersForDescendants.hashCode()
        return result
    }
}
