/*
 * Follows the device with the fused location provider and, for each fix, decides whether the user
 * is inside the given polygons and which markers to show. startLocationUpdates registers the
 * callback, and each fix goes through handleNewLocation. That method stores the position in
 * companion state, asks PolygonChecker and ProximityDetector for their answers, and sets
 * visibility on the markers and on matching Point.pinList entries. The companion flag isInside is
 * shared by every instance, so the alert modal appears only when the inside/outside state changes.
 * stopLocationUpdates unregisters the callback and quits the helper thread.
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
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * polygons and polygons2 are both passed to the inside test, and markers are the overlays whose
 * visibility this class drives on map.
 */
class LocationService(
    private val context: Context,
    private val polygons: List<Polygon>,
    private val polygons2: List<Polygon>,
    private val markers: List<Marker>,
    private val map: MapView
) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    companion object {
        // The last fix as a JSON string with latitude and longitude keys, for example
        // {"latitude":36.5,"longitude":-6.2}. It is empty until the first fix arrives and can only
        // be written from inside this class.
        var userLocation: String = ""
            private set
        // The inside/outside state from the previous fix. It starts false, so a first fix inside
        // shows the entering modal while a first fix outside shows nothing.
        var isInside: Boolean = false

        fun updateUserLocation(latitude: Double, longitude: Double) {
            val userLocationObj = JSONObject().apply {
                put("latitude", latitude)
                put("longitude", longitude)
            }
            userLocation = userLocationObj.toString()
        }
    }

    /**
     * The thread starts as soon as the object is built, and stopLocationUpdates ends it.
     */
    private val locationHandlerThread = HandlerThread("LocationThread").apply {
        start()
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // One result can hold several fixes, and they are handled in order, so the last one
            // sets the final visibility.
            locationResult.locations.forEach { location ->
                handleNewLocation(location)
            }
        }
    }

    fun startLocationUpdates() {
        // All three branches ask for high-accuracy fixes every 10000 ms with a 5000 ms minimum;
        // the last one uses the older LocationRequest.create setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d("VersionCheck", "Android 14 o mayor")
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000)
                .build()

            fusedLocationClient.requestLocationUpdates(
                /* request = */ locationRequest,
                /* callback = */ locationCallback,
                /* looper = */ null
            )
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("VersionCheck", "Android 13 o mayor")
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000)
                .build()

            fusedLocationClient.requestLocationUpdates(
                /* request = */ locationRequest,
                /* callback = */ locationCallback,
                /* looper = */ null
            )
        } else {
            val locationRequest = LocationRequest.create().apply {
                interval = 10000
                fastestInterval = 5000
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
        // The callback is matched by object, so it must be the same instance that was registered
        // at start.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // quitSafely lets queued messages run before the thread ends; startLocationUpdates does
        // not restart it.
        locationHandlerThread.quitSafely()
    }

    private fun handleNewLocation(location: Location?) {
        // Manejar la nueva ubicación aquí
        if (location != null) {
            val userLatitude = location.latitude
            val userLongitude = location.longitude
            updateUserLocation(userLatitude, userLongitude)
            val polygonChecker = PolygonChecker()
            val proximityDetector = ProximityDetector()

            // Verificar si el usuario está dentro del polígono
            val isUserInsideAnyPolygon = polygonChecker.isUserInsideAnyPolygon(userLatitude, userLongitude, polygons, polygons2)
            if (context != null) {
                if (isUserInsideAnyPolygon) {
                    // Mostrar modal cuando el usuario está dentro del polígono
                    if (!isInside) {
                        // Reached only on the change from outside to inside, because isInside is
                        // set here and later inside fixes skip this block.
                        val mapAlertModal = MapAlertModal(context, map)
                        mapAlertModal.showAlertModal("Te encuentras dentro del itinerario", R.drawable.circle_green, 3)
                        isInside = true
                    }
                    // Manejar los marcadores si el usuario está dentro del polígono
                    for (marker in markers) {
                        // Lógica para activar o desactivar los marcadores
                        if (!marker.isEnabled) {
                            // A disabled marker whose relatedObject is a JSONObject is redrawn at
                            // the current zoom, truncated to an int (15.7 becomes 15). Markers
                            // with no such data are left as they are.
                            val point = Point()
                            val markerZoomLevel = map.zoomLevelDouble.toInt()
                            when (marker.relatedObject as? JSONObject) {
                                null -> {
                                } // No se refresca el marcador si no hay datos asociados
                                else -> {
                                    point.refresh_marker(context, map, marker, markerZoomLevel)
                                }
                            }
                        }

                        // A marker is shown only when isUserNearMarker is false and the marker
                        // lies inside polygons2. A marker inside polygons2 that the user is near
                        // gets hidden.
                        val isUserNearMarker = proximityDetector.isUserNearMarker(userLatitude, userLongitude, marker)

                        if (!isUserNearMarker && polygonChecker.isMarkerInsidePolygons2(marker)) {
                            marker.isVisible = true
                            marker.isEnabled = true
                            // Pins in Point.pinList at an equal position mirror the marker's
                            // state.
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
                        // Reached only on the change from inside to outside.
                        val mapAlertModal = MapAlertModal(context, map)
                        mapAlertModal.showAlertModal("Te encuentras fuera del itinerario", R.drawable.circle_red, 3)
                        isInside = false
                    }
                    // Ocultar todos los marcadores si el usuario está fuera del polígono
                    for (marker in markers) {
                        // Outside every polygon, all markers and pins are hidden and disabled,
                        // whatever their distance.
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
