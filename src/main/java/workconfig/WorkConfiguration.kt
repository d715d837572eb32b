package workconfig

/** The settings that work is scheduled with. */
class WorkConfiguration
