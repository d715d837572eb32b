package work

import android.content.Context
import androidx.work.impl.WorkDatabase
import futures.StateHolder
import workconfig.WorkConfiguration

interface WorkRunner {
    val state: StateHolder
    val result: Deferred

    interface Deferred {
        fun resolve(): Any?
    }
}

interface WorkGuard {
    fun release()
}

interface WorkScheduler {
    fun cancel(workSpecId: String)

    fun schedule(configuration: WorkConfiguration, database: WorkDatabase)
}

object WorkSchedulers {
    /** Hands the work to every scheduler. */
    fun schedule(configuration: WorkConfiguration, database: WorkDatabase, schedulers: List<WorkScheduler>) =
        schedulers.forEach { it.schedule(configuration, database) }
}
