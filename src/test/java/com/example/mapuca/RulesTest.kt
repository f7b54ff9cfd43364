/*
 * Checks the rules that the map's work rests on. On the geometry side it covers the 100 m corridor
 * around a route, which areas a user is inside, marker proximity and the corridors loaded from the
 * route GeoJSON. It also covers the DB user table: activity updates, activation-code and
 * request-count rules, and the upgrade from a version-1 schema. Last come TextAnimation's typing
 * behaviour and ImagePagerAdapter's binding. JTS Coordinates here are (longitude, latitude).
 */
package com.example.mapuca

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.example.mapuca.MapSupport.app
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the jobs rest on: geometry, the user table, and the small UI helpers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // 1° of latitude is about 111.2 km: these offsets are 90 m and 110 m
    private val m90 = 90 / 111_200.0
    private val m110 = 110 / 111_200.0
    /**
     * A straight east–west route along latitude 36.40, from longitude −5.93 to −5.91.
     */
    private val line = listOf(Coordinate(-5.93, 36.40), Coordinate(-5.91, 36.40))

    /**
     * A marker needs a MapView, so each one gets its own view on the test application.
     */
    private fun marker(latitude: Double, longitude: Double) =
        Marker(MapView(app)).apply { position = GeoPoint(latitude, longitude) }

    @Test
    fun corridorReachesOneHundredMetresFromTheLine() {
        val corridor = LineStringToPolygonConverter().convertLineStringToPolygon(line)
        val factory = GeometryFactory()
        // Points 90 m north or south of the line are inside the corridor, and 110 m north is
        // outside.
        assertTrue(corridor.contains(factory.createPoint(Coordinate(-5.92, 36.40 + m90))))
        assertTrue(corridor.contains(factory.createPoint(Coordinate(-5.92, 36.40 - m90))))
        assertFalse(corridor.contains(factory.createPoint(Coordinate(-5.92, 36.40 + m110))))
        // Beyond the west end of the line, longitude degrees are shorter by cos 36.4° ≈ 0.805. So
        // m90 × 1.24 ≈ m90 / 0.805 is again about 90 m, and that point is still inside.
        assertTrue(corridor.contains(factory.createPoint(Coordinate(-5.93 - m90 * 1.24, 36.40))))

        // a route that closes on itself leaves the middle of the loop out of the corridor
        val loop = LineStringToPolygonConverter().convertLineStringToPolygon(
            line + listOf(Coordinate(-5.91, 36.42), Coordinate(-5.93, 36.42), Coordinate(-5.93, 36.40)))
        // The loop's ring comes back as one interior ring, a hole in the corridor.
        assertEquals(1, loop.numInteriorRing)
        // 90 m inside the top edge is within the corridor.
        assertTrue(loop.contains(factory.createPoint(Coordinate(-5.92, 36.42 - m90))))
        // Latitude 36.41 is 0.01°, about 1.1 km, from both edges, so it falls in the hole.
        assertFalse(loop.contains(factory.createPoint(Coordinate(-5.92, 36.41))))
    }

    @Test
    fun polygonCheckerKeepsTheAreasThatHoldTheUserForTheMarkers() {
        val factory = GeometryFactory()
        // Each square is 0.01° on a side, with its south-west corner at (lon, lat).
        fun square(lon: Double, lat: Double) = factory.createPolygon(arrayOf(
            Coordinate(lon, lat), Coordinate(lon + 0.01, lat), Coordinate(lon + 0.01, lat + 0.01),
            Coordinate(lon, lat + 0.01), Coordinate(lon, lat)))
        val corridor = LineStringToPolygonConverter().convertLineStringToPolygon(line)
        val areas = listOf(square(-5.93, 36.395), square(-5.80, 36.50))
        val checker = PolygonChecker()
        val inFirstArea = marker(36.398, -5.925)
        // No areas are recorded before the first check, so no marker counts.
        assertFalse("before any check", checker.isMarkerInsidePolygons2(inFirstArea))

        // The user is on the route and inside the first square. Markers in that square then count,
        // and markers in the second do not.
        assertTrue(checker.isUserInsideAnyPolygon(36.40, -5.925, listOf(corridor), areas))
        assertTrue(checker.isMarkerInsidePolygons2(inFirstArea))
        assertFalse(checker.isMarkerInsidePolygons2(marker(36.505, -5.795)))

        // Off the route but inside the second square, the check returns false. It still switches
        // the recorded areas to the second square, so the markers' results swap.
        assertFalse(checker.isUserInsideAnyPolygon(36.50 + 0.005, -5.795, listOf(corridor), areas))
        assertFalse(checker.isMarkerInsidePolygons2(inFirstArea))
        assertTrue(checker.isMarkerInsidePolygons2(marker(36.505, -5.795)))
        // The test point is the square's own corner, and it is not counted as inside.
        assertFalse("a boundary is not inside", checker.isUserInsideAnyPolygon(36.395, -5.925, listOf(square(-5.93, 36.395)), emptyList()))
    }

    @Test
    fun proximityIsOneHundredMetresInclusive() {
        val detector = ProximityDetector()
        val poi = marker(36.40, -5.92)
        // The bound is 100 m: 90 m away is near and 110 m is not.
        assertTrue(detector.isUserNearMarker(36.40 + m90, -5.92, poi))
        assertFalse(detector.isUserNearMarker(36.40 + m110, -5.92, poi))
    }

    @Test
    fun userIsInsideOnlyTheLoadedRouteCorridors() {
        val loader = GeoJsonLoader()
        // Nothing is loaded yet, so no point is inside.
        assertFalse(loader.isUserInsidePolygon(36.4025, -5.920))
        val map = MapView(app)
        // Both files are loaded, but only the route corridors decide the result, as the last
        // assertion shows.
        loader.loadPolygons(app, map, loader.getPolygonsFeatures(app, "Rutas.geojson"))
        loader.loadPolygons2(app, map, loader.getPolygons2Features(app, "Rutas_Buffer.geojson"))
        assertTrue(loader.isUserInsidePolygon(36.4025, -5.920))
        assertTrue(loader.isUserInsidePolygon(36.5075, -5.775)) // the MultiLineString's second part
        assertFalse("inside Rutas_Buffer, far from the route", loader.isUserInsidePolygon(36.413, -5.930))
    }

    /**
     * Creates user row 1 with an empty activity array.
     */
    private fun newUser(db: DB) = db.create("user", ContentValues().apply {
        put("id", 1)
        put("activity", "{\"activity\":[]}")
    })

    @Test
    fun userActivityUpdateReplacesTheLastEntry() {
        val db = DB(app)
        db.updateUserActivity(JSONObject().put("idPoint", 1)) // no user: nothing happens
        assertNull(db.getUser(1))
        newUser(db)
        db.updateUserActivity(JSONObject().put("idPoint", 1))
        db.updateUserActivity(JSONObject().put("idPoint", 2))
        val activity = JSONObject(db.getUser(1)!!.activity).getJSONArray("activity")
        assertEquals(1, activity.length())
        // Two updates leave a single entry, holding the later idPoint 2.
        assertEquals(2, activity.getJSONObject(0).getInt("idPoint"))
    }

    @Test
    fun activationCodeAndAttemptRules() {
        val db = DB(app)
        // With no user row, incrementing fails and no count is returned.
        assertFalse(db.incrementMaxRequests(1))
        assertNull(db.getMaxRequests(1))
        newUser(db)
        assertFalse("no code yet", db.isCorrect("0", 1))
        db.update("user", ContentValues().apply { put("code", 123) }, "id = ?", arrayOf("1"))
        assertTrue(db.isCorrect("123", 1))
        // The code must match exactly: a leading zero makes it wrong.
        assertFalse(db.isCorrect("0123", 1))
        // A correct code for another user id is rejected.
        assertFalse(db.isCorrect("123", 2))
        // A new user starts with a request count of 1, and one increment makes it 2.
        assertEquals(1, db.getMaxRequests(1))
        assertTrue(db.incrementMaxRequests(1))
        assertEquals(2, db.getUser(1)!!.maxRequests)
        // Sending mail is off until set.
        assertFalse(db.isSendMailEnabledForUser(1))
    }

    @Test
    fun databaseFromVersionOneGainsTheNewColumns() {
        // Builds a version-1 schema by hand at the app's database path, so DB opens an existing
        // file and upgrades it.
        val file = app.getDatabasePath("mapuca_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, sex TEXT, activity TEXT, is_registered INTEGER DEFAULT 0, updated_at TEXT, created_at TEXT)")
            it.execSQL("INSERT INTO user (id, email, activity, is_registered) VALUES (1, 'antes@example.com', '{\"activity\":[]}', 1)")
            it.version = 1
        }
        val user = DB(app).getUser(1)!!
        assertEquals("antes@example.com", user.email)
        assertTrue(user.isRegistered)
        // The added columns come back with these defaults: request count 1, sendMail false and api
        // "".
        assertEquals(1, user.maxRequests)
        assertFalse(user.sendMail)
        assertEquals("", user.api)
    }

    @Test
    fun textAnimationTypesOneCharacterPerTick() {
        val looper = shadowOf(Looper.getMainLooper())
        val text = TextView(app)
        TextAnimation.textAnimationTextView(text, "abc", 50, false)
        looper.idle()
        // The first character appears as soon as the looper runs, then one more every 50 ms.
        assertEquals("a", text.text.toString())
        looper.idleFor(Duration.ofMillis(50))
        assertEquals("ab", text.text.toString())
        looper.idleFor(Duration.ofMillis(500))
        assertEquals("abc", text.text.toString())

        val button = Button(app)
        TextAnimation.textAnimationButton(button, "ab", 50, true)
        looper.idleFor(Duration.ofMillis(100))
        // With repeat on, after 100 ms the two-character text has been written out and typing has
        // begun again from the first character.
        assertEquals("a", button.text.toString()) // written out, then started again

        val other = Button(app) // a new button animation replaces the running one
        TextAnimation.textAnimationButton(other, "xy", 50, false)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals("xy", other.text.toString())
        // The replaced animation stops, leaving the first button at "a".
        assertEquals("a", button.text.toString())
    }

    @Test
    fun imagePagerShowsOneDrawablePerPage() {
        val adapter = ImagePagerAdapter(app, listOf(R.drawable.img1, R.drawable.pin))
        assertEquals(2, adapter.itemCount)
        // The same holder is rebound to each position in turn.
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 1)
        // Position 1 holds R.drawable.pin, drawn 48 px wide, and position 0 holds img1 at 96 px.
        assertEquals(48, holder.imageView.drawable.intrinsicWidth)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(96, holder.imageView.drawable.intrinsicWidth)
    }
}
