// Stand-in for Google Play services location (com.google.android.gms.location), which needs the
// Play services app on the device. Only the members the app calls; the fused client hands on the
// fixes of android.location.LocationManager's GPS provider.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/**
 * Hands each GPS fix from LocationManager to the registered callback as a one-element
 * LocationResult, keeping one listener per callback.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor() {
    var priority: Int = Priority.PRIORITY_HIGH_ACCURACY
    var interval: Long = 0
    var fastestInterval: Long = 0

    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun build(): LocationRequest = LocationRequest().also {
            it.priority = priority
            it.interval = intervalMillis
            it.fastestInterval = minUpdateIntervalMillis
        }
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY

        fun create(): LocationRequest = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        // Unlike Play services, priority and interval are ignored here: only GPS is used, with
        // fastestInterval as the minimum time between fixes.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.fastestInterval, 0f, listener, looper ?: Looper.getMainLooper()
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
