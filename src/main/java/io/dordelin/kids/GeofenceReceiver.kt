/*
 * Turns geofence enter and exit broadcasts into queued events. For each triggering geofence it
 * resolves the request ID to a zone in the cached zones_json list and passes the zone's id and
 * name to enqueueEvent. Error events, other transition types and an intent with no event are
 * ignored.
 */
package io.dordelin.kids

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import background.enqueueEvent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.json.JSONArray
import org.json.JSONObject

class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            android.util.Log.w("GeofenceReceiver", "geofencing error ${event.errorCode}")
            return
        }
        val type = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "geofence_enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "geofence_exit"
            else -> return
        }
        for (g in event.triggeringGeofences ?: return) {
            // An ID like "pc_zone_42" gives 42. An ID without a numeric tail gives null, and no
            // lookup is made.
            val zoneId = g.requestId.removePrefix("pc_zone_").toLongOrNull()
            // зона из кэша zones_json
            val zone = zoneId?.let {
                ctx.applicationContext.getSharedPreferences("geofence_state", Context.MODE_PRIVATE)
                    .getString("zones_json", null)?.let { json ->
                        runCatching {
                            val zones = JSONArray(json)
                            (0 until zones.length()).firstNotNullOfOrNull { i ->
                                zones.optJSONObject(i)?.takeIf { z -> z.optLong("id", 0L) == it }
                            }
                        }.getOrNull()
                    }
            }
            enqueueEvent(
                ctx,
                type,
                JSONObject().apply {
                    // Without a cached zone the event still goes out, with zone_id -1 and the raw
                    // request ID as zone_name.
                    put("zone_id", zone?.optLong("id", 0L) ?: -1L)
                    put("zone_name", zone?.optString("name", "") ?: g.requestId)
                },
            )
        }
    }
}
