package io.dordelin.kids

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import app.kid.isLimitSnoozed
import app.kid.isLocked
import app.kids.background.AppLimits
import app.kids.background.KidAgent

/**
 * Opens the lock overlay when another app comes to the front while the device is locked or that
 * app is over its limit and no parent snooze runs. The app opened from the overlay's allowed list passes.
 */
class PCAccessibilityService : AccessibilityService() {
    private var allowedPackage: String? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (pkg == packageName) return
        if (kioskBlocked) {
            kioskBlocked = false
            allowedPackage = pkg
        }
        if (pkg == allowedPackage) return
        allowedPackage = null
        if (isBlocked(this, pkg)) KidAgent.launchLockOverlay(this, pkg)
    }

    override fun onInterrupt() {}

    companion object {
        /** Set by the overlay when it opens an allowed app: the next app to come up passes. */
        @Volatile var kioskBlocked: Boolean = false

        /** Whether the lock overlay belongs in front of [pkg] (null: the device itself); the overlay closes once not. */
        fun isBlocked(ctx: Context, pkg: String?): Boolean =
            ctx.isLocked() || pkg != null && !ctx.isLimitSnoozed() && AppLimits.isAppOverLimit(ctx, pkg)
    }
}
