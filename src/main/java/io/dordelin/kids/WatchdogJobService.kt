/*
 * When the job runs on an activated device, it starts HeartbeatService as a foreground service,
 * swallowing anything the start throws, and reports the work as finished at once.
 */
package io.dordelin.kids

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import app.kids.background.KidAgent

/** Periodic job (id 8421, see app.work2.scheduleWatchdog): restarts HeartbeatService on an activated device. */
class WatchdogJobService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        if (KidAgent.isActivated(this)) {
            try { startForegroundService(Intent(this, HeartbeatService::class.java)) } catch (_: Throwable) {}
        }
        // false tells JobScheduler that nothing is still running, so jobFinished need not be
        // called.
        return false
    }

    /**
     * true asks JobScheduler to reschedule the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
