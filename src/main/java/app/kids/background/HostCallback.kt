/*
 * A Runnable that forwards its fixed kind to host.dispatch.
 */
package app.kids.background

import app.scheduling.ScheduledHost

class HostCallback(val host: ScheduledHost, val kind: Int) : Runnable {
    override fun run() = host.dispatch(kind)
}
