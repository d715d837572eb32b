/*
 * Creates threads for a ThreadFactory-based executor, naming each one with one of two prefixes
 * plus a counter shared by every thread from this factory instance.
 */
package app.work2

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class WorkerThreadFactory(@JvmField val mUseWmPrefix: Boolean) : ThreadFactory {
    @JvmField
    val mThreadCount: AtomicInteger

    init {
        mThreadCount = AtomicInteger(0)
    }

    override fun newThread(runnable: Runnable): Thread {
        val threadPrefix: String = if (mUseWmPrefix) "WM.task-" else "androidx.work-"
        // incrementAndGet starts at 1 and is atomic, so concurrent calls still get distinct names
        // such as "WM.task-1".
        return Thread(runnable, threadPrefix + mThreadCount.incrementAndGet())
    }
}
