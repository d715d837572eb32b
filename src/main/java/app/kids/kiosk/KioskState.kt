package app.kids.kiosk

import android.content.Context
import app.kid.setManualLock

/** The lock shown by the kiosk overlay: the manual lock of app.kid. */
object KioskState {
    fun setActive(ctx: Context, on: Boolean) = ctx.setManualLock(on)
}
