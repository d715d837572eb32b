/*
 * A callback that receives a loaded Typeface, which may be null.
 */
package app.dispatch2

import android.graphics.Typeface

interface FontCallback {
    fun onTypefaceLoaded(typeface: Typeface?)
}
