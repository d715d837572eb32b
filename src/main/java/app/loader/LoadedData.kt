package app.loader

/** What a loader delivers. */
class LoadedData(val value: Any?)
