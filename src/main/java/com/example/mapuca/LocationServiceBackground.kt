/*
 * Applies the inside/outside and marker-visibility rules of LocationService, but without a MapView
 * argument. Alerts go through MapAlertModalBackground, which takes the map from the static
 * MapActivity.map, and after the first change they also post a notification. Fixes are requested
 * every 8000 ms with a 4000 ms minimum. Each one flows from the callback into handleNewLocation,
 * which stores the position and updates markers and the matching Point.pinList entries. Its
 * companion flags are separate from those of LocationService, so the two track changes
 * independently.
 */
package com.example.mapuca

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.HandlerThread
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONObject
import org.locationtech.jts.geom.Polygon
import org.osmdroid.views.overlay.Marker

class LocationServiceBackground(
    private val context: Context,
    private val polygons: List<Polygon>,
    private val polygons2: List<Polygon>,
    private val markers: List<Marker>
) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    companion object {
        // The last fix as JSON with latitude and longitude keys; it is empty before the first fix.
        var userLocation: String = ""
            private set
        // The inside/outside state from the previous fix, kept apart from
        // LocationService.isInside. It starts false.
        var isInside: Boolean = false
        // This becomes true at the first inside/outside change and then stays true. Until then a
        // change shows only the modal, so the state found at the first fix never produces a
        // notification.
        var afterFirst: Boolean = false

        fun updateUserLocation(latitude: Double, longitude: Double) {
            val userLocationObj = JSONObject().apply {
                put("latitude", latitude)
                put("longitude", longitude)
            }
            userLocation = userLocationObj.toString()
        }
    }

    /**
     * The thread starts at construction and is quit in stopLocationUpdates.
     */
    private val locationHandlerThread = HandlerThread("LocationThread").apply {
        start()
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Each fix in a batch is handled in order.
            locationResult.locations.forEach { location ->
                handleNewLocation(location)
            }
        }
    }

    fun startLocationUpdates() {
        // The requested rate is faster than in LocationService: 8000 ms with a 4000 ms minimum,
        // against 10000/5000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("VersionCheck", "Android 14 o mayor")
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 8000)
                .setMinUpdateIntervalMillis(4000)
                .build()

            fusedLocationClient.requestLocationUpdates(
                /* request = */ locationRequest,
                /* callback = */ locationCallback,
                /* looper = */ null
            )
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("VersionCheck", "Android 13 o mayor")
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 8000)
                .setMinUpdateIntervalMillis(4000)
                .build()

            fusedLocationClient.requestLocationUpdates(
                /* request = */ locationRequest,
                /* callback = */ locationCallback,
                /* looper = */ null
            )
        } else {
            val locationRequest = LocationRequest.create().apply {
                interval = 8000
                fastestInterval = 4000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }

            fusedLocationClient.requestLocationUpdates(
                /* request = */ locationRequest,
                /* callback = */ locationCallback,
                /* looper = */ null
            )
        }
    }

    fun stopLocationUpdates() {
        // The callback is matched by object, so it must be the instance registered at start.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        locationHandlerThread.quitSafely()
    }

    private fun handleNewLocation(location: Location?) {
        // Manejar la nueva ubicación aquí
        if (location != null) {
            val userLatitude = location.latitude
            val userLongitude = location.longitude
            updateUserLocation(userLatitude, userLongitude)
            // A new checker and detector are built for every fix.
            val polygonChecker = PolygonChecker()
            val proximityDetector = ProximityDetector()

            // Verificar si el usuario está dentro del polígono
            val isUserInsideAnyPolygon = polygonChecker.isUserInsideAnyPolygon(userLatitude, userLongitude, polygons, polygons2)
            if (context != null) {
                if (isUserInsideAnyPolygon) {
                    // Mostrar modal cuando el usuario está dentro del polígono
                    if (!isInside) {
                        val mapAlertModal = MapAlertModalBackground(context)
                        // The notification is skipped on the very first change. For example,
                        // starting inside shows only the modal, while a later re-entry shows both.
                        if (afterFirst) mapAlertModal.showNotification("in", "Te encuentras dentro del itinerario")
                        // The map comes from the static MapActivity.map field rather than from a
                        // constructor argument.
                        mapAlertModal.showAlertModal(MapActivity.map, "Te encuentras dentro del itinerario", R.drawable.circle_green, 3)
                        afterFirst = true
                        isInside = true
                    }
                    // Manejar los marcadores si el usuario está dentro del polígono
                    for (marker in markers) {
                        // Lógica para activar o desactivar los marcadores
                        val isUserNearMarker = proximityDetector.isUserNearMarker(userLatitude, userLongitude, marker)

                        // Unlike LocationService, disabled markers are not refreshed first. A
                        // marker is shown only when isUserNearMarker is false and it lies inside
                        // polygons2.
                        if (!isUserNearMarker && polygonChecker.isMarkerInsidePolygons2(marker)) {
                            marker.isVisible = true
                            marker.isEnabled = true
                            // Pins at an equal position follow the marker's state.
                            for (pin in Point.pinList) {
                                if (pin.position == marker.position) {
                                    pin.isVisible = true
                                    pin.isEnabled = true
                                }
                            }
                        } else {
                            marker.isVisible = false
                            marker.isEnabled = false
                            for (pin in Point.pinList) {
                                if (pin.position == marker.position) {
                                    pin.isVisible = false // Hacer el pin invisible
                                    pin.isEnabled = false // Desactivar la interacción con el pin
                                }
                            }
                        }
                    }
                }
                else {
                    // Mostrar modal cuando el usuario está fuera del polígono
                    if (isInside) {
                        val mapAlertModal = MapAlertModalBackground(context)
                        // The same first-change rule as on entry applies: there is no notification
                        // until afterFirst is set.
                        if (afterFirst) mapAlertModal.showNotification("out", "Te encuentras fuera del itinerario")
                        mapAlertModal.showAlertModal(MapActivity.map, "Te encuentras fuera del itinerario", R.drawable.circle_red, 3)
                        afterFirst = true
                        isInside = false
                    }
                    // Ocultar todos los marcadores si el usuario está fuera del polígono
                    for (marker in markers) {
                        // Outside every polygon, each marker and pin is hidden and disabled
                        // regardless of distance.
                        marker.isVisible = false
                        marker.isEnabled = false
                    }
                    for (pin in Point.pinList) {
                        pin.isVisible = false
                        pin.isEnabled = false
                    }
                }
            }
        }
    }
}
