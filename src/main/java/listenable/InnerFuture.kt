/*
 * Declares a single cancel operation that takes whether running work may be interrupted.
 */
package listenable

interface InnerFuture {
    fun cancel(mayInterrupt: Boolean): Boolean
}
