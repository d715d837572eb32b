package app.runtime

import java.nio.ByteBuffer

object MetadataReader {
    /** A read-only view of the font's metadata, positioned at its start. */
    fun read(buffer: ByteBuffer): ByteBuffer = buffer.asReadOnlyBuffer().apply { rewind() }
}
