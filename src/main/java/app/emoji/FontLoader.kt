package app.emoji

import android.content.Context
import androidx.core.provider.FontsContractCompat
import app.model.MetadataRepo

/** Loads the emoji font and hands the metadata to [callback]. */
interface FontLoader {
    val lock: Any
    val context: Context
    val callback: Callback?

    fun retrieveFontInfo(): FontsContractCompat.FontInfo

    fun finish()

    interface Callback {
        fun onTypefaceResult(repo: MetadataRepo)

        fun onTypefaceFailed(error: Throwable)
    }
}
