/*
 * Exposes one read-only WorkLauncher, which implementers supply.
 */
package scheduler

import androidx.work.impl.WorkLauncher

interface TokenDispatcher {
    val launcher: WorkLauncher
}
