/*
 * Sends an SOS through `ApiClient` with a fixed message string, the battery level, and whatever
 * location values the caller has, unchanged.
 */
package app.kids.background

import io.dordelin.kids.KioskOverlayActivity

internal suspend fun exitLockModeSuspend(activity: KioskOverlayActivity, latitude: Double?, longitude: Double?, accuracy: Float?, batteryLevel: Int) {
    // Location values may each be null.
    ApiClient.sendSos(
        activity,
        "\u0438\u0437 \u0440\u0435\u0436\u0438\u043c\u0430 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0438",
        latitude,
        longitude,
        accuracy,
        batteryLevel,
    )
}
