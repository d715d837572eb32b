package app.kids.background

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import io.dordelin.kids.KioskOverlayActivity
import io.dordelin.kids.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gathers the last known location and the battery level and hands them to
 * [exitLockModeSuspend] on the IO dispatcher. Then it confirms with a
 * toast and a short vibration and re-enables the SOS button.
 */
suspend fun KioskOverlayActivity.runSosAlert(label: CharSequence) {
    // A battery level of -1 means the battery service is unavailable.
    val bm = getSystemService(android.content.Context.BATTERY_SERVICE) as? android.os.BatteryManager
    val batteryPct = bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1

    var latitude: Double? = null
    var longitude: Double? = null
    var accuracyM: Float? = null

    // Without fine location permission the lookup is skipped, and the alert still goes out with
    // null coordinates.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
    ) {
        try {
            val fused = LocationServices.getFusedLocationProviderClient(this)
            val loc = withContext(Dispatchers.IO) { lastKnownLocation(fused) }
            if (loc != null) {
                latitude = loc.latitude
                longitude = loc.longitude
                accuracyM = loc.accuracy
            }
        } catch (e: SecurityException) {
            // Location access was lost; the alert goes out without coordinates.
        }
    }

    // The alert is sent before the toast and vibration, so the confirmation only follows a
    // completed exitLockMode call. If that call throws, the rest is skipped, including re-enabling
    // the button.
    withContext(Dispatchers.IO) {
        exitLockModeSuspend(this@runSosAlert, latitude, longitude, accuracyM, batteryPct)
    }
    Toast.makeText(this, getString(R.string.kids_sos_alert_sent), Toast.LENGTH_LONG).show()

    val v = getSystemService(android.content.Context.VIBRATOR_SERVICE) as? android.os.Vibrator
    if (v != null) {
        try {
            v.vibrate(android.os.VibrationEffect.createOneShot(200, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Throwable) {
            // Vibration is best-effort.
        }
    }
    sosButton.isEnabled = true
    sosButton.text = label  // revert to the label shown before the long press
}
