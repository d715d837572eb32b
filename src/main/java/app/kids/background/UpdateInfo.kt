package app.kids.background

/** The server's answer to the update check. */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val latest: String,
    val current: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val versionCode: Int,
) {
    val versionName: String get() = latest
}
