package security

import android.content.Context
import app.kids.background.LockedUntilState
import app.kids.background.ProtectionState
import background.enqueueEvent
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The parent PIN, kept as a salted SHA-256 hash in "kid_state". Every wrong try is counted;
 * from the fifth on, tries are refused for a minute, doubling with each further one.
 */
object ParentPin {
    private const val MAX_TRIES = 5

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kid_state", Context.MODE_PRIVATE)

    private fun hash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

    fun isPinSet(ctx: Context): Boolean = !prefs(ctx).getString("pin_hash", null).isNullOrEmpty()

    fun storePin(ctx: Context, pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val ok = prefs(ctx).edit().putString("pin_salt", salt).putString("pin_hash", hash(salt, pin))
            .putInt("pin_failures", 0).remove("pin_locked_until").commit()
        check(ok) { "PIN not saved" }
    }

    /** UNLOCKED for the right PIN, LockedUntilState while locked out, PENDING for a wrong one. */
    fun checkPin(ctx: Context, pin: String): ProtectionState {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val lockedUntil = p.getLong("pin_locked_until", 0L)
        if (lockedUntil > now) return LockedUntilState(lockedUntil)
        val salt = p.getString("pin_salt", "") ?: ""
        if (isPinSet(ctx) && hash(salt, pin) == p.getString("pin_hash", null)) {
            p.edit().putInt("pin_failures", 0).remove("pin_locked_until").apply()
            return ProtectionState.UNLOCKED
        }
        val failures = p.getInt("pin_failures", 0) + 1
        val edit = p.edit().putInt("pin_failures", failures)
        if (failures >= MAX_TRIES) {
            val until = now + (60_000L shl (failures - MAX_TRIES).coerceAtMost(6))
            edit.putLong("pin_locked_until", until).apply()
            return LockedUntilState(until)
        }
        edit.apply()
        return ProtectionState.PENDING
    }

    /** Like [checkPin]; a wrong code also asks the parent through the server. */
    fun unlockWithCode(ctx: Context, code: String): ProtectionState {
        val result = checkPin(ctx, code)
        if (result == ProtectionState.PENDING) enqueueEvent(ctx, "parent_unlock_request", JSONObject())
        return result
    }
}
