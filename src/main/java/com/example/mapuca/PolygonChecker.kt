package com.example.mapuca

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.osmdroid.views.overlay.Marker

/**
 * availablePolygons2 keeps the result of the last isUserInsideAnyPolygon call between calls.
 */
class PolygonChecker {

    companion object {
        const val TAG = "PolygonChecker"
    }

    private val geometryFactory = GeometryFactory()
    private val availablePolygons2 = mutableListOf<Polygon>()

    // Verifica si el usuario está dentro de alguno de los Polígonos y guarda los Polígonos2 que lo contienen
    fun isUserInsideAnyPolygon(
        userLatitude: Double,
        userLongitude: Double,
        polygons: List<Polygon>,
        polygons2: List<Polygon>,
    ): Boolean {
        // Cleared on each call so polygons the user has left stop counting; empty polygons2 leaves
        // it empty.
        availablePolygons2.clear() // Limpiar antes de procesar
        // JTS coordinates are x, y, so longitude comes first. A point exactly on a boundary does
        // not count as inside.
        val userLocation = geometryFactory.createPoint(Coordinate(userLongitude, userLatitude))

        // Almacenar polígonos2 en los que el usuario está dentro
        polygons2.forEach { polygon ->
            if (polygon.contains(userLocation)) {
                availablePolygons2.add(polygon)
            }
        }

        // Luego verificar si el usuario está en alguno de los Polígonos
        return polygons.any { polygon ->
            polygon.contains(userLocation)
        }
    }

    // Verifica si el marcador está dentro de alguno de los Polígonos2
    fun isMarkerInsidePolygons2(marker: Marker): Boolean {
        val markerLocation = geometryFactory.createPoint(Coordinate(marker.position.longitude, marker.position.latitude))

        // Uses the last user check; before any call the list is empty and this returns false.
        return availablePolygons2.any { polygon ->
            polygon.contains(markerLocation)
        }
    }
}
