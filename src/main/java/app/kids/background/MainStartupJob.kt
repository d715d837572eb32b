package app.kids.background

import android.view.View
import io.dordelin.kids.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Startup work of an activated device: the cached limits, then the status. */
internal suspend fun MainStartupJob(activity: MainActivity) {
    withContext(Dispatchers.IO) { AppLimits.loadCachedLimits(activity) }
    activity.refreshUi(showParentSection = activity.parentSection.visibility == View.VISIBLE)
}
