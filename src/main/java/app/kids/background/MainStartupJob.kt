package app.kids.background

import android.view.View
import io.dordelin.kids.MainActivity

/**
 * Startup work of an activated device: the cached limits, then the status. It runs on the main thread,
 * inside onCreate, so that onResume (which may list missing permissions) writes the status last.
 */
internal suspend fun MainStartupJob(activity: MainActivity) {
    AppLimits.loadCachedLimits(activity)
    activity.refreshUi(showParentSection = activity.parentSection.visibility == View.VISIBLE)
}
