/*
 * Packs three formatting lambdas into one `Function1` type chosen by an integer kind, for use as,
 * for example, a `joinToString` transform. The private constructor means only the companion
 * instances exist.
 */
package app.kids.background

import java.net.InetAddress

// Общие лямбды-форматтеры, выбор по kind.
class MultiFormatter private constructor(private val kind: Int) : Function1<Any?, String> {
  /**
   * Hex kind: the number is narrowed to a byte and printed as two unsigned hex digits, so a digest
   * byte of -1 becomes "ff" and 10 becomes "0a".
   */
  override fun invoke(value: Any?): String = when (kind) {
    // The value must be an `InetAddress`; a null address string becomes "".
    KIND_HOST -> (value as InetAddress).hostAddress ?: ""
    KIND_ENDPOINT -> { val pair = value as Pair<*, *>; "${pair.first}:${pair.second}" }
    else -> String.format("%02x", (value as Number).toByte())
  }

  companion object {
    val hexByte: MultiFormatter = MultiFormatter(KIND_HEX)
    val hostAddress: MultiFormatter = MultiFormatter(KIND_HOST)
    val endpoint: MultiFormatter = MultiFormatter(KIND_ENDPOINT)
    /**
     * `hexByteB`, `hexByteC` and `hexByteD` use the same kind as `hexByte` and format identically.
     */
    val hexByteB: MultiFormatter = MultiFormatter(KIND_HEX)
    val hexByteC: MultiFormatter = MultiFormatter(KIND_HEX)
    val hexByteD: MultiFormatter = MultiFormatter(KIND_HEX)
  }
}

/**
 * Any kind other than host or endpoint falls to the hex branch.
 */
private const val KIND_HEX = 0
private const val KIND_HOST = 1
private const val KIND_ENDPOINT = 2
