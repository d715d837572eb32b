/*
 * Runs `sosSuspend` for the overlay on the IO dispatcher and suspends until it returns.
 */
package app.kids.background

import io.dordelin.kids.KioskOverlayActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun overlayDismissSuspend(activity: KioskOverlayActivity) {
    withContext(Dispatchers.IO) { sosSuspend(activity) }
}
