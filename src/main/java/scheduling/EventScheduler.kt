/*
 * Gives implementers a backend registry looked up by name and a guard object, and shares one
 * logger named "EventScheduler".
 */
package scheduling

import java.util.logging.Logger

interface EventScheduler {
    val backendRegistry: BackendRegistry
    val guard: Any

    interface BackendRegistry {
        fun get(backendName: String): Any?
    }

    companion object {
        val logger: Logger = Logger.getLogger("EventScheduler")
    }
}
