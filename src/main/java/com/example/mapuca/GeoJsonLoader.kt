/*
 * Reads GeoJSON asset files into feature arrays and turns those features into hidden osmdroid
 * overlays on a MapView, keeping JTS geometries for point-in-area tests. A caller first parses an
 * asset with one of the get...Features methods, then passes the returned array and the map to the
 * matching load method. Line features from loadPolygons become JTS polygons in polygonsList, which
 * is the only list isUserInsidePolygon checks. Polygon features from loadPolygons2 go into
 * polygonsList2, and point features become markers in markersList. The lists grow with every load
 * call, and the getters hand out these same list objects.
 */
package com.example.mapuca

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class GeoJsonLoader {
    private var mapView: MapView? = null
    /**
     * Used only by loadPolygons to turn a line's coordinates into a JTS polygon; the polygon is
     * dropped when the converter returns null.
     */
    private val lineStringToPolygonConverter = LineStringToPolygonConverter()
    /**
     * Filled by loadPolygons. isUserInsidePolygon searches only this list, so it returns false
     * until that method has added something.
     */
    private val polygonsList = mutableListOf<Polygon>()
    /**
     * Filled by loadPolygons2 from GeoJSON Polygon outer rings. isUserInsidePolygon does not
     * consult it.
     */
    private val polygonsList2 = mutableListOf<Polygon>()
    private val markersList = mutableListOf<Marker>()
    /**
     * One factory serves both the user point in isUserInsidePolygon and the rings built in
     * loadPolygons2.
     */
    private val geometryFactory = GeometryFactory()

    companion object {
        var markerSize = 0.2

        // Define a global handler linked to the main event loop
        var handler = Handler(Looper.getMainLooper())

    }

    /**
     * JTS coordinates are (x, y) = (longitude, latitude), so the arguments are swapped when the
     * point is built. Returns true at the first polygon that contains the point, and false for an
     * empty list. JTS contains() is false for a point lying exactly on a boundary.
     */
    fun isUserInsidePolygon(latitude: Double, longitude: Double): Boolean {
        val userLocation = geometryFactory.createPoint(Coordinate(longitude, latitude))

        for (polygon in polygonsList) {
            if (polygon.contains(userLocation)) {
                return true
            }
        }
        return false
    }

    // Function to load a GeoJSON file from assets
    fun getPolygonsFeatures(context: Context, fileName: String?): JSONArray {
        val assetManager = context.assets
        // A null fileName throws at the !!, and a missing asset makes open() throw an IOException.
        val inputStream: InputStream = assetManager.open(fileName!!)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()

        // Lines are joined without separators. This is harmless for JSON, where line breaks are
        // only whitespace between tokens.
        var line: String? = reader.readLine()
        while (line != null) {
            stringBuilder.append(line)
            line = reader.readLine()
        }

        reader.close()

        // Throws JSONException when the text is not a JSON object or has no "features" array.
        val geoJson = JSONObject(stringBuilder.toString())
        val features =geoJson.getJSONArray("features")
        return features;
    }

    /**
     * Reads and parses exactly like getPolygonsFeatures. Only the caller decides which loader the
     * result feeds.
     */
    fun getPolygons2Features(context: Context, fileName: String?): JSONArray {
        val assetManager = context.assets
        val inputStream: InputStream = assetManager.open(fileName!!)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()

        var line: String? = reader.readLine()
        while (line != null) {
            stringBuilder.append(line)
            line = reader.readLine()
        }

        reader.close()

        val geoJson = JSONObject(stringBuilder.toString())
        val features = geoJson.getJSONArray("features")
        return features;
    }

    /**
     * Same parsing as getPolygonsFeatures; the result is meant for loadMarkers.
     */
    fun getMarkersFeatures(context: Context, fileName: String?): JSONArray {
        val assetManager = context.assets
        val inputStream: InputStream = assetManager.open(fileName!!)
        val reader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()

        var line: String? = reader.readLine()
        while (line != null) {
            stringBuilder.append(line)
            line = reader.readLine()
        }

        reader.close()

        val geoJson = JSONObject(stringBuilder.toString())
        val features = geoJson.getJSONArray("features")
        return features;
    }

    /**
     * Returns the live list itself, so later loadPolygons calls change what a caller already
     * holds.
     */
    fun getPolygons(): List<Polygon> {
        return polygonsList
    }

    fun getPolygons2(): List<Polygon> {
        return polygonsList2
    }

    fun getMarkers(): List<Marker> {
        return markersList
    }


    /**
     * For each Point feature, builds a disabled, invisible marker with a 12×12 category icon, adds
     * it to the map overlays and markersList, then passes it to Point.create_point. Other geometry
     * types are skipped. Their "geometry.coordinates" and "properties" are still read first, so a
     * feature lacking either throws JSONException.
     */
    fun loadMarkers(context: Context, mapView: MapView, markersFeatures: JSONArray) {
        // Iterate over each feature in the GeoJSON
        for (i in 0 until markersFeatures.length()) {
            val feature = markersFeatures.getJSONObject(i)

            val geometry = feature.getJSONObject("geometry")
            val properties = feature.getJSONObject("properties")

            // Extract coordinates
            val coordinates = geometry.getJSONArray("coordinates")

            // Handle Point type
            if (geometry.getString("type") == "Point") {
                // GeoJSON positions are ordered [longitude, latitude], which is the reverse of
                // GeoPoint's argument order.
                val longitude = coordinates.getDouble(0)
                val latitude = coordinates.getDouble(1)

                val marker = Marker(mapView)
                // Puts zoom 11 into the properties object before it is attached to the marker and
                // before getCharacter is called with that marker.
                properties.put("zoom",11)
                marker.setRelatedObject(properties)


                // A placeholder icon that is replaced at the setIcon call after scaling.
                val transparentIcon = ContextCompat.getDrawable(context, R.drawable.transparent)
                marker.setIcon(transparentIcon)

                // The result is matched against the fixed category names below. Any other value,
                // including null, falls to the transparent drawable.
                val cat = Properties.getCharacter(marker)

                // Pick the icon for the marker's category
                var icon = when (cat) {
                    "Arqueológico" -> BitmapFactory.decodeResource(context.resources, R.drawable.arqueologico_64)
                    "Patrimonio natural" -> BitmapFactory.decodeResource(context.resources, R.drawable.patrimonio_natural_64)
                    "Obra hidráulica" -> BitmapFactory.decodeResource(context.resources, R.drawable.obra_hidraulica_64)
                    "Arquitectónico" -> BitmapFactory.decodeResource(context.resources, R.drawable.arquitectonico_64)
                    "Topónimo" -> BitmapFactory.decodeResource(context.resources, R.drawable.toponimo_64)
                    "Patrimonio cultural" -> BitmapFactory.decodeResource(context.resources, R.drawable.patrimonio_cultural_64)
                    "Hostelería" -> BitmapFactory.decodeResource(context.resources, R.drawable.hosteleria_64)
                    "Etnológico" -> BitmapFactory.decodeResource(context.resources, R.drawable.etnologico_64)
                    else -> BitmapFactory.decodeResource(context.resources, R.drawable.transparent)
                }

                // Every category icon ends up 12×12 pixels whatever its source size. The false
                // flag turns off bilinear filtering.
                val scaledBitmap = Bitmap.createScaledBitmap(
                    icon,
                    12,
                    12,
                    false
                )

                marker.setIcon(BitmapDrawable(context.getResources(), scaledBitmap));
                // Markers start hidden and ignore touches; they show only when other code changes
                // these flags.
                marker.isEnabled=false
                marker.isVisible=false

                val location = GeoPoint(latitude, longitude)
                marker.setPosition(location)

                // Centres the icon on the position instead of using the default bottom-centre
                // anchor.
                marker.setAnchor(0.5f, 0.5f)

                // Add the marker to the map
                mapView.overlays.add(marker)

                markersList.add(marker)

                // A new Point is created per marker, after the marker is already on the map and in
                // markersList.
                val point = Point()
                point.create_point(context, mapView, marker)
            }
        }

        // Invalidate the map to reflect changes
        mapView.invalidate()
    }

    /**
     * Handles only LineString and MultiLineString features; other types are ignored. For each
     * line, a red polyline is always drawn. A hidden osmdroid polygon plus a JTS polygon are added
     * only when the converter succeeds. For example, a MultiLineString with 3 lines yields 3
     * polylines and up to 3 polygons.
     */
    fun loadPolygons(context: Context, mapView: MapView, polygonsFeatures: JSONArray) {
        for (i in 0 until polygonsFeatures.length()) {
            val feature = polygonsFeatures.getJSONObject(i)
            val geometry = feature.getJSONObject("geometry")
            val geometryType = geometry.getString("type")
            if (geometryType == "LineString" || geometryType == "MultiLineString") {
                // A LineString is wrapped in a one-element array so that both geometry types share
                // the loop over lines.
                val lineStrings = if (geometryType == "LineString") {
                    JSONArray().put(geometry.getJSONArray("coordinates"))
                } else {
                    geometry.getJSONArray("coordinates")
                }
                for (k in 0 until lineStrings.length()) {
                    val coordinates = lineStrings.getJSONArray(k)
                    val points = mutableListOf<GeoPoint>()
                    // Kept in parallel with points: GeoPoints are for drawing, and JTS Coordinates
                    // (x = longitude) are for the converter.
                    val coordinateList = mutableListOf<Coordinate>()
                    for (j in 0 until coordinates.length()) {
                        val coord = coordinates.getJSONArray(j)
                        val longitude = coord.getDouble(0)
                        val latitude = coord.getDouble(1)
                        points.add(GeoPoint(latitude, longitude))
                        coordinateList.add(Coordinate(longitude, latitude))
                    }
                    // Convert LineString/MultiLineString to Polygon using JTS
                    val polygon = lineStringToPolygonConverter.convertLineStringToPolygon(coordinateList)
                    // When the converter returns null, only the polyline is added and the line
                    // plays no part in isUserInsidePolygon.
                    if (polygon != null) {
                        // Add the JTS polygon to the map
                        // For visualization, convert it to OsmDroid polygon if needed
                        val osmPolygon = org.osmdroid.views.overlay.Polygon()
                        // Maps JTS x/y back to GeoPoint latitude = y, longitude = x.
                        val osmPoints = polygon.coordinates.map { GeoPoint(it.y, it.x) }
                        osmPolygon.points = osmPoints
                        osmPolygon.title = "Polygon Buffer"

                        osmPolygon.isVisible=false;

                        mapView.overlays.add(osmPolygon)

                        // This list is the source for isUserInsidePolygon.
                        polygonsList.add(polygon)
                    }
                    // Add the original linestring to the map
                    val line = Polyline().apply {
                        setPoints(points)
                        title = "LineString"
                        outlinePaint.color = ContextCompat.getColor(context, R.color.red)
                        outlinePaint.strokeWidth = 5f
                    }
                    // Added after the buffer polygon, so osmdroid, which draws overlays in list
                    // order, paints the line on top.
                    mapView.overlays.add(line)
                }
            }
        }
        mapView.invalidate()
    }

    /**
     * Handles only Polygon features and uses just the first (outer) ring, so holes are ignored.
     * Each polygon is stored in polygonsList2 and drawn as a hidden overlay.
     */
    fun loadPolygons2(context: Context, mapView: MapView, polygons2Features: JSONArray) {
        for (i in 0 until polygons2Features.length()) {
            val feature = polygons2Features.getJSONObject(i)
            val geometry = feature.getJSONObject("geometry")
            val geometryType = geometry.getString("type")

            if (geometryType == "Polygon") {
                val coordinates = geometry.getJSONArray("coordinates")
                val outerCoordinates = coordinates.getJSONArray(0) // Handle only the outer boundary

                val points = mutableListOf<GeoPoint>()
                val coordinateList = mutableListOf<Coordinate>()

                for (j in 0 until outerCoordinates.length()) {
                    val coord = outerCoordinates.getJSONArray(j)
                    val longitude = coord.getDouble(0)
                    val latitude = coord.getDouble(1)
                    points.add(GeoPoint(latitude, longitude))
                    coordinateList.add(Coordinate(longitude, latitude)) // Create JTS coordinate
                }

                // Ensure the first and last point are the same to close the polygon
                if (points.first() != points.last()) {
                    // JTS requires a closed ring of at least 4 positions. A triangle given as A,
                    // B, C becomes A, B, C, A, which is valid, while anything shorter makes
                    // createLinearRing throw. An empty ring already fails at first().
                    points.add(points.first())
                    coordinateList.add(coordinateList.first())
                }

                // Create JTS polygon
                val linearRing = geometryFactory.createLinearRing(coordinateList.toTypedArray())
                // A null holes argument builds the polygon with no interior rings.
                val jtsPolygon = geometryFactory.createPolygon(linearRing, null)

                polygonsList2.add(jtsPolygon)

                // Add the original polygon to the map
                val polygon = org.osmdroid.views.overlay.Polygon().apply {
                    setPoints(points)
                    title = "Polygon"
                    isVisible = false; // Initially invisible
                }
                mapView.overlays.add(polygon)
            }
        }
        // Redraws once after all features have been added, not per feature.
        mapView.invalidate()
    }


}
