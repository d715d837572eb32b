package app.kids.background

/** Outcome of a parent-PIN check. */
sealed interface ProtectionState {
    object UNLOCKED : ProtectionState
    /** The PIN was wrong; the parent was asked. */
    object PENDING : ProtectionState
}

/** Too many wrong tries: no check before [untilMs]. */
class LockedUntilState(val untilMs: Long) : ProtectionState

/** Outcome of [app.kids.pin.PinManager.verifyPin]. */
sealed class VerifyResult {
    object ACCEPTED : VerifyResult()
    object WRONG_PIN : VerifyResult()
    class RateLimited(val untilMs: Long) : VerifyResult()
}
