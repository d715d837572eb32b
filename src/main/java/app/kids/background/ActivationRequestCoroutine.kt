/*
 * Turns a user-entered code into an enrollment token via `shortcodeSuspend` on the IO dispatcher
 * and passes it to `activity.activate`. The busy state covers only the lookup. Every failure shows
 * the same code error, whatever its cause.
 */
package app.kids.background

import io.dordelin.kids.ActivationActivity
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activationRequestSuspend(activity: ActivationActivity, token: String) {
    activity.setBusy(true)
    val tokenResult = withContext(Dispatchers.IO) { shortcodeSuspend(activity, token) }
    activity.setBusy(false)
    tokenResult.onSuccess { enrollmentToken ->
        activity.activate(enrollmentToken)
    }
    tokenResult.onFailure {
        activity.showError(activity.getString(R.string.error_code))
    }
}
