/*
 * Private Activity fields and ActivityThread methods are reached by reflection, alongside a
 * lifecycle-callbacks holder and a runnable that works in two steps. Methods are looked up once,
 * when the object is first used; one missing on the running platform is null, so callers must
 * check it. The fields resolve lazily and throw on first access if absent. RecreateStep step 0
 * stores a token in a RecreateCallbacks, and step 1 removes those callbacks from an Application.
 */
package app.dispatch

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/** The ActivityThread members that TaskRunnable mode 0 relaunches an activity through on API 26 and 27. */
object RecreateCompat {
    val mainHandler = Handler(Looper.getMainLooper())
    val tokenField: Field by lazy { Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true } }
    val mainThreadField: Field by lazy { Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true } }
    /**
     * Kotlin's Boolean::class.java is the primitive boolean, so these match
     * performStopActivity(IBinder, boolean[, String]); only the overloads present on the platform
     * are non-null.
     */
    val stopTwoParamsMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java)
    val stopThreeParamsMethod = method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)
    /**
     * Int::class.java is the primitive int, so the signature has to match exactly, primitives
     * included, or this is null.
     */
    val relaunchMethod = method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, Configuration::class.java, Configuration::class.java, Boolean::class.java, Boolean::class.java,
    )

    /**
     * runCatching turns a missing class or method, or a failed setAccessible, into null instead of
     * an error at startup.
     */
    private fun method(name: String, vararg types: Class<*>): Method? = runCatching {
        Class.forName("android.app.ActivityThread").getDeclaredMethod(name, *types).apply { isAccessible = true }
    }.getOrNull()
}

/** Watches the activity being relaunched; [token] is set by step 0. */
class RecreateCallbacks(val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * The token stays null until a RecreateStep with step 0 runs.
     */
    var token: Any? = null
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** Step 0 hands the token to the callbacks; step 1 unregisters them from the application. */
class RecreateStep(val first: Any, val second: Any?, val step: Int, val relaunched: Boolean = false) : Runnable {
    override fun run() {
        if (step == 0) {
            (first as RecreateCallbacks).token = second
        } else {
            (first as Application).unregisterActivityLifecycleCallbacks(second as RecreateCallbacks)
        }
    }
}
