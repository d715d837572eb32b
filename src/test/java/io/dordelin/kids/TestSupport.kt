package io.dordelin.kids

import android.app.usage.UsageStatsManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.kids.background.ApiClient
import app.kids.background.KidAgent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import stubs.BackendStandIn

/** A stand-in backend for one test, with the app pointed at it and no binding left from another test. */
fun standIn(): BackendStandIn {
    val server = BackendStandIn()
    ApiClient.baseUrl = server.baseUrl
    KidAgent.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit()
    return server
}

/** Binds this device to a new agent of [server], as a claim does. */
fun activate(server: BackendStandIn, ctx: Context = RuntimeEnvironment.getApplication()): BackendStandIn.Agent {
    val agent = server.enroll()
    KidAgent.getPrefs(ctx).edit().putString("api_key", agent.apiKey).putString("agent_id", agent.id).commit()
    return agent
}

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** [view] and every view below it. */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** [pkg] was in the foreground for [seconds] today, as the usage stats report it. */
fun used(pkg: String, seconds: Long) {
    val now = System.currentTimeMillis()
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager::class.java)).addUsageStats(
        UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
            .setFirstTimeStamp(now - 1000).setLastTimeStamp(now - 1).setLastTimeUsed(now - 1)
            .setTotalTimeInForeground(seconds * 1000).build())
}
