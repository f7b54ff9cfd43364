package com.example.mapuca

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

class ProximityDetector {
    /**
     * Coordinates are decimal degrees. distanceToAsDouble gives meters, so a marker counts as near
     * within 100 m, with the boundary included.
     */
    fun isUserNearMarker(userLatitude: Double, userLongitude: Double, marker: Marker): Boolean {
        // Definir la distancia umbral para la proximidad
        val proximityDistance = 100.0 // Puedes ajustar este valor según tus necesidades

        // Crear un punto con la ubicación del usuario
        val userLocation = GeoPoint(userLatitude, userLongitude)

        // Obtener la ubicación del marcador
        val markerLocation = marker.position

        // Calcular la distancia entre la ubicación del usuario y el marcador
        val distance = userLocation.distanceToAsDouble(markerLocation)

        // Retornar true si la distancia es menor o igual a la distancia umbral
        return distance <= proximityDistance
    }
}
