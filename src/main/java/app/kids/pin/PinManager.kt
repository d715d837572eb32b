package app.kids.pin

import android.content.Context
import app.kids.background.LockedUntilState
import app.kids.background.ProtectionState
import app.kids.background.VerifyResult
import security.ParentPin

/** The overlay's view of the parent-PIN store in [ParentPin]. */
object PinManager {
    fun verifyPin(ctx: Context, pin: String): VerifyResult = when (val r = ParentPin.checkPin(ctx, pin)) {
        ProtectionState.UNLOCKED -> VerifyResult.ACCEPTED
        is LockedUntilState -> VerifyResult.RateLimited(r.untilMs)
        else -> VerifyResult.WRONG_PIN
    }
}
