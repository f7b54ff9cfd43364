package com.example.mapuca

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.operation.buffer.BufferOp
import org.locationtech.jts.operation.buffer.BufferParameters
import org.locationtech.proj4j.BasicCoordinateTransform
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateReferenceSystem
import org.locationtech.proj4j.ProjCoordinate

class LineStringToPolygonConverter {
    companion object {
        const val TAG = "LineStringToPolygonConverter"
    }

    private val geometryFactory = GeometryFactory()
    private val crsFactory = CRSFactory()
    private val wgs84: CoordinateReferenceSystem = crsFactory.createFromName("EPSG:4326")
    /**
     * EPSG:32630 is UTM zone 30N. The 100 m buffer is measured in this grid, so it is accurate
     * only for lines near that zone.
     */
    private val utm: CoordinateReferenceSystem = crsFactory.createFromName("EPSG:32630") // Cambia el código EPSG según tu región

    private val transformToUTM = BasicCoordinateTransform(wgs84, utm)
    private val transformToWGS84 = BasicCoordinateTransform(utm, wgs84)

    fun convertLineStringToPolygon(coordinates: List<Coordinate>): Polygon {
        // Transformar las coordenadas a UTM
        val utmCoordinates = coordinates.map { coordinate ->
            val utmCoordinate = ProjCoordinate()
            // ProjCoordinate takes x then y, so each input Coordinate must hold longitude in x and
            // latitude in y. Swapped values land far away on the UTM grid.
            transformToUTM.transform(ProjCoordinate(coordinate.x, coordinate.y), utmCoordinate)
            Coordinate(utmCoordinate.x, utmCoordinate.y)
        }

        // Crear el LineString con las coordenadas UTM
        val lineString = geometryFactory.createLineString(utmCoordinates.toTypedArray())
        // Because the line is now in UTM, this distance is in metres. Every point within 100 m of
        // the line falls inside the result.
        val bufferDistance = 100.0 // Distancia en metros
        val bufferOp = BufferOp(lineString, BufferParameters())
        val bufferedGeometry = bufferOp.getResultGeometry(bufferDistance)
        // The cast throws whenever the buffer result is not a single Polygon.
        val polygon = bufferedGeometry as Polygon

        // Transformar las coordenadas de cada anillo del polígono (borde y huecos de una ruta que
        // se cierra sobre sí misma) de vuelta a WGS84
        fun ringToWGS84(ring: LinearRing) = geometryFactory.createLinearRing(ring.coordinates.map { coordinate ->
            val wgs84Coordinate = ProjCoordinate()
            transformToWGS84.transform(ProjCoordinate(coordinate.x, coordinate.y), wgs84Coordinate)
            Coordinate(wgs84Coordinate.x, wgs84Coordinate.y)
        }.toTypedArray())

        // Crear el polígono con las coordenadas WGS84
        return geometryFactory.createPolygon(
            ringToWGS84(polygon.exteriorRing),
            Array(polygon.numInteriorRing) { ringToWGS84(polygon.getInteriorRingN(it)) }
        )
    }
}
