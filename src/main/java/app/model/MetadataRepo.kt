package app.model

import android.graphics.Typeface
import java.nio.ByteBuffer

/** The emoji typeface with its metadata table. */
class MetadataRepo(val typeface: Typeface, val metadata: ByteBuffer)
