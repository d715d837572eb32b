/*
 * Holds the agent's persistent state and device-side helpers. It provides activation credentials
 * in one cached prefs file, a generated machine uid, feature flags read from `AppLimits.settings`,
 * and intents that open `KioskOverlayActivity`. `getPrefs` is the single entry to storage; every
 * other read and write goes through it, so the encrypted-or-plain choice applies everywhere.
 * `clearActivation` undoes activation by dropping device-admin, cancelling a job, stopping
 * `HeartbeatService` and wiping that storage.
 */
package app.kids.background

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.dordelin.kids.HeartbeatService
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.PCDeviceAdminReceiver
import java.security.MessageDigest
import java.util.UUID
import json.JsonObject

object KidAgent {
  /**
   * Volatile, so a prefs instance published inside the synchronized block in `getPrefs` is seen by
   * other threads that skip the lock.
   */
  @Volatile
  private var prefsCache: SharedPreferences? = null

  /**
   * Any exception from the Play Services check counts as unavailable.
   */
  fun isPlayServicesAvailable(ctx: Context): Boolean =
    runCatching { GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

  // Фикс не старше 5 минут и не из будущего.
  fun isLocationFresh(loc: Location): Boolean {
    // Age in milliseconds on the boot-relative clock. For example, a fix taken 120 s ago gives
    // 120000 and passes, while 301 s gives 301000 and fails. A fix timestamp after now gives a
    // negative age, which also fails.
    val ageMs = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000
    return ageMs in 0L..300_000L
  }

  /**
   * `FLAG_ACTIVITY_NEW_TASK` lets a non-Activity context start the overlay. `CLEAR_TOP` plus
   * `SINGLE_TOP` reuse a running overlay instead of stacking another. Launch errors are swallowed.
   */
  fun launchLockOverlay(ctx: Context, reason: String?) {
    val intent = Intent(ctx, KioskOverlayActivity::class.java)
    intent.setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        or Intent.FLAG_ACTIVITY_CLEAR_TOP
        or Intent.FLAG_ACTIVITY_SINGLE_TOP,
    )
    intent.putExtra("reason", reason)
    try { ctx.startActivity(intent) } catch (_: Throwable) {}
  }

  /**
   * Same launch as `launchLockOverlay`, plus a `lock_kind` extra for the overlay to read.
   */
  fun launchLockScreen(ctx: Context, kind: String?, reason: String?) {
    val intent = Intent(ctx, KioskOverlayActivity::class.java)
    intent.setFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        or Intent.FLAG_ACTIVITY_CLEAR_TOP
        or Intent.FLAG_ACTIVITY_SINGLE_TOP,
    )
    intent.putExtra("reason", reason)
    intent.putExtra("lock_kind", kind)
    try { ctx.startActivity(intent) } catch (_: Throwable) {}
  }

  /**
   * A flag is on unless `feature_flags` exists and sets that key to false; missing settings or a
   * missing key both mean enabled.
   */
  fun isFeatureEnabled(key: String?): Boolean =
    (AppLimits.settings["feature_flags"] as JsonObject?)?.optBoolean(key, true) ?: true

  fun getAgentId(ctx: Context): String? = getPrefs(ctx).getString("agent_id", null)

  /**
   * Activation means only that a non-empty `api_key` is stored; `clearActivation` wipes it.
   */
  fun isActivated(ctx: Context): Boolean = getPrefs(ctx).getString("api_key", null).isNullOrEmpty().not()

  /**
   * Returns the stored uid if present. Otherwise it hashes android_id, manufacturer, model and a
   * random UUID with SHA-256 into 64 lowercase hex characters. Because of the UUID, a new value is
   * produced each time none is stored, for example after `clearActivation` clears the prefs.
   */
  fun getMachineUid(ctx: Context): String {
    val existing = getPrefs(ctx).getString("machine_uid", null)
    if (!existing.isNullOrEmpty()) return existing
    val id = try {
      // A lookup failure or a null id becomes an empty string, and the hash still gets built.
      Settings.Secure.getString(ctx.contentResolver, "android_id")
    } catch (_: Exception) { "" } ?: ""
    val raw = "$id|${Build.MANUFACTURER}|${Build.MODEL}|${UUID.randomUUID()}"
    val md = MessageDigest.getInstance("SHA-256")
    val hash = md.digest(raw.toByteArray()).joinToString("", transform = MultiFormatter.hexByte)
    getPrefs(ctx).edit().putString("machine_uid", hash).apply()
    return hash
  }

  fun getPrefs(context: Context): SharedPreferences {
    // Double-checked locking: the second null check inside the lock stops two threads that both
    // saw null from building two instances.
    return prefsCache ?: synchronized(this) {
      prefsCache ?: run {
        val p = try {
          val keyBuilder = MasterKey.Builder(context)
          keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
          EncryptedSharedPreferences.create(context, "pc_kid_activation", keyBuilder.build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        } catch (e: Exception) {
          null // фоллбэк на обычный prefs
        } ?: context.getSharedPreferences("pc_kid_activation", Context.MODE_PRIVATE)
        // The cached choice lasts for the whole process, so later calls never retry encryption.
        p.also { prefsCache = it }
      }
    }
  }

  // Полный сброс привязки: device-admin, job, сервис, хранилище.
  fun clearActivation(ctx: Context) {
    // 1) device-admin
    try {
      // Each teardown step has its own try, so a failure in one still lets the later steps run;
      // only the final prefs wipe is unguarded.
      val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
      val admin = ComponentName(ctx, PCDeviceAdminReceiver::class.java)
      if (dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin)
    } catch (_: Throwable) {}
    // 2) job'ы
    try {
      (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)
        ?.cancel(8421)
    } catch (_: Throwable) {}
    // 3) foreground-сервис
    try { ctx.stopService(Intent(ctx, HeartbeatService::class.java)) } catch (_: Throwable) {}
    // 4) хранилище credentials
    getPrefs(ctx).edit().clear().apply()
  }

  /**
   * Passing null removes the stored token, since `SharedPreferences` treats a null string as
   * removal.
   */
  fun saveMagicToken(ctx: Context, token: String?) {
    getPrefs(ctx).edit().putString("magic_token", token).apply()
  }
}
