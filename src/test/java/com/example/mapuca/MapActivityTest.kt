/*
 * Drives MapActivity under Robolectric as the app would, through the MapSupport helpers. Those
 * helpers let LoadActivity produce the map intent, start the tracking service, feed GPS fixes, tap
 * markers and advance the main looper. Each test starts from cleared companion-object state and a
 * registered user row 1. Visits to points are checked in that row's activity JSON. The tests cover
 * the map overlays on load, zoom and marker resizing, location-permission refusal, the legend,
 * info and GPS buttons, the point panel and its paged texts, the compass needle and alert panel,
 * and the route to ErrorActivity when the GPS provider is off.
 */
package com.example.mapuca

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.example.mapuca.MapSupport.app
import com.example.mapuca.MapSupport.drawnAlpha
import com.example.mapuca.MapSupport.idle
import com.example.mapuca.MapSupport.marker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/**
 * Tests share static state through MapActivity's companion fields (map, markers, polygons), so
 * every test opens a fresh map before reading them.
 */
@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    /**
     * Resets the pin list, the background flags and the granted permissions, then recreates user
     * row 1 through the notice screen. Without this, pins or flags left by one test would change
     * the next.
     */
    @Before
    fun setUp() {
        MapSupport.resetAppState()
        MapSupport.registeredUser()
    }

    /**
     * Parses user 1's activity column and returns the last object in its "activity" array. This
     * throws if the user is missing or the array is empty.
     */
    private fun lastActivity() =
        JSONObject(DB(app).getUser(1)!!.activity).getJSONArray("activity").let { it.getJSONObject(it.length() - 1) }

    @Test
    fun loadingPutsRedRoutesHiddenCorridorsAndHiddenMarkersOnTheMap() {
        // openMap idles LoadActivity until it starts MapActivity, then builds the map with that
        // intent.
        MapSupport.openMap()
        val overlays = MapActivity.map.overlays
        // Keeps the line overlays that are not Polygon instances, so only the route lines are
        // counted.
        val lines = overlays.filterIsInstance<Polyline>().filter { it !is Polygon }
        assertEquals(3, lines.size)
        assertTrue(lines.all { it.outlinePaint.color == app.getColor(R.color.red) })
        // The five hidden polygons are the three in polygons plus the two in polygons2, checked
        // just below.
        assertEquals(5, overlays.filterIsInstance<Polygon>().count { !it.isVisible })
        assertEquals(3, MapActivity.polygons.size)
        assertEquals(2, MapActivity.polygons2.size)
        // The ids come out in this exact order, and all six markers start neither visible nor
        // enabled until the user's position reveals some of them.
        assertEquals(listOf(73, 74, 75, 93, 96, 97), MapActivity.markers.map { Properties.getId(it) })
        assertTrue(MapActivity.markers.none { it.isVisible || it.isEnabled })
    }

    @Test
    fun zoomButtonsZoomAndResizeShownMarkersAndHideWhenIdle() {
        // osmdroid's zoom animation ends before the app's 500 ms refresh
        Configuration.getInstance().animationSpeedShort = 200
        val activity = MapSupport.openMap()
        val zoomControls = activity.findViewById<View>(R.id.zoomControls)
        assertEquals(View.VISIBLE, zoomControls.visibility)
        // Starting the service is what delivers location fixes to the map. fix also advances the
        // clock 8 s first, which is enough for the zoom controls to hide.
        MapSupport.startTracking()
        MapSupport.fix(36.4025, -5.920)
        assertEquals("hidden after 8 s without use", View.GONE, zoomControls.visibility)
        // Centring on marker 74 keeps the zoom steps near the markers being checked.
        MapActivity.map.controller.setCenter(marker(74).position)

        // The 600 ms idle covers the app's 500 ms refresh after the zoom.
        activity.findViewById<Button>(R.id.zoomInButton).performClick()
        idle(600)
        assertEquals(12.0, MapActivity.map.zoomLevelDouble, 0.01)
        // A shown marker takes the new zoom level. At zoom 12 its icon is 64 × 0.3 = 19.2,
        // truncated to 19 px wide. Hidden marker 93 keeps the old level of 11.
        assertEquals(12, Properties.getZoom(marker(75)))
        assertEquals((64 * 0.3).toInt(), marker(75).icon.intrinsicWidth)
        assertEquals(11, Properties.getZoom(marker(93)))

        activity.findViewById<Button>(R.id.zoomOutButton).performClick()
        idle(600)
        assertEquals(11.0, MapActivity.map.zoomLevelDouble, 0.01)
        // Back at zoom 11 the shown marker's icon is 64 × 0.2 = 12.8, truncated to 12 px.
        assertEquals((64 * 0.2).toInt(), marker(75).icon.intrinsicWidth)
    }

    @Test
    fun refusedLocationIsAskedOnceAndTheZoomButtonsStillWork() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // as in a new process: the map's markers were never published
        MapActivity::class.java.getDeclaredField("markers").apply { isAccessible = true }.set(null, null)
        val screen = Robolectric.buildActivity(MapActivity::class.java, MapSupport.loadMapIntent()).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        // Delivers the refusal directly, as the system would after the dialog.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.pause().resume() // as when the permission dialog closes
        // The same request object after the resume means the screen did not ask for the permission
        // a second time.
        assertSame(request, shadowOf(screen.get()).lastRequestedPermission)

        screen.get().findViewById<Button>(R.id.zoomInButton).performClick()
        idle(1000)
        // Zoom still works with no location and no markers.
        assertEquals(12.0, MapActivity.map.zoomLevelDouble, 0.01)
    }

    @Test
    fun legendButtonShowsAndHidesTheLegend() {
        val activity = MapSupport.openMap()
        val legend = activity.findViewById<ImageView>(R.id.legend_image)
        val button = activity.findViewById<Button>(R.id.toggleLegendButton)
        // Each click flips both the legend's visibility and the button label.
        button.performClick()
        assertEquals(View.VISIBLE, legend.visibility)
        assertEquals("Ocultar leyenda", button.text.toString())
        button.performClick()
        assertEquals(View.GONE, legend.visibility)
        assertEquals("Mostrar leyenda", button.text.toString())
    }

    @Test
    fun infoButtonOpensTheLegendScreenWhoseCloseFinishesIt() {
        val activity = MapSupport.openMap()
        activity.findViewById<View>(R.id.infoButton).performClick()
        // Builds InfoActivity from the intent that the info button started.
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        for (icon in listOf(R.id.compassIcon, R.id.mapIcon, R.id.pinIcon)) {
            // Each row's left compound drawable is bounded to 50 px wide.
            assertEquals(50, info.findViewById<TextView>(icon).compoundDrawables[0].bounds.width())
        }
        info.findViewById<Button>(R.id.closeButton).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun gpsButtonCentresOnTheUser() {
        val activity = MapSupport.openMap()
        MapSupport.fix(36.4025, -5.920)
        activity.findViewById<View>(R.id.gpsButton).performClick()
        // 2.5 s covers the animated move to the user's fix and to zoom 21.
        idle(2500)
        assertEquals(36.4025, MapActivity.map.mapCenter.latitude, 0.0001)
        assertEquals(-5.920, MapActivity.map.mapCenter.longitude, 0.0001)
        assertEquals(21.0, MapActivity.map.zoomLevelDouble, 0.01)
    }

    @Test
    fun tapOnAShownMarkerDropsAPinOpensItsPanelAndRecordsTheVisit() {
        val activity = MapSupport.openMap()
        MapSupport.startTracking()
        MapSupport.fix(36.4025, -5.920)
        MapSupport.tap(marker(93)) // hidden: no pin, no panel
        assertTrue(Point.pinList.isEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pointInformation).visibility)

        // tap returns whether an overlay handled the tap, which is true for a shown marker.
        assertTrue(MapSupport.tap(marker(74)))
        val panel = activity.findViewById<View>(R.id.pointInformation)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Torre vigía", activity.findViewById<TextView>(R.id.pointName).text.toString())
        assertEquals("Arquitectónico", activity.findViewById<TextView>(R.id.pointCharacter).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pointImage).visibility)
        // The legend button stays disabled while the point panel is open.
        assertFalse(activity.findViewById<View>(R.id.toggleLegendButton).isEnabled)
        // The visit is stored in user 1's activity JSON with the point id, the user's email and
        // the location as a nested JSON string.
        val visit = lastActivity()
        assertEquals(74, visit.getInt("idPoint"))
        assertEquals("visitante@example.com", visit.getString("email"))
        assertEquals(36.4025, JSONObject(visit.getString("userLocation")).getDouble("latitude"), 1e-9)
        val pin = Point.pinList.single()
        assertEquals(marker(74).position, pin.position)
        assertTrue(pin in MapActivity.map.overlays)

        activity.findViewById<View>(R.id.closePointInformation).performClick()
        // 200 ms lets the panel's closing finish before its visibility is read.
        idle(200)
        assertEquals(View.GONE, panel.visibility)
        assertTrue(activity.findViewById<View>(R.id.toggleLegendButton).isEnabled)

        // Closing the pin empties Point.pinList and removes the pin overlay from the map.
        activity.findViewById<View>(R.id.pinCloseButton).performClick()
        assertTrue(Point.pinList.isEmpty())
        assertFalse(pin in MapActivity.map.overlays)
    }

    @Test
    fun continuarLeyendoPagesThroughTheTextsAndMarksThemRead() {
        val activity = MapSupport.openMap()
        MapSupport.startTracking()
        MapSupport.fix(36.5025, -5.795)
        // Marker 93 is shown after this fix, unlike after the fix at 36.4025, −5.920 in the test
        // above.
        MapSupport.tap(marker(93))
        val more = activity.findViewById<Button>(R.id.morePointInformation)
        assertEquals("Continuar leyendo...", more.text.toString())

        more.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pointHistory).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pointInformation).visibility)
        val text = activity.findViewById<TextView>(R.id.pointTextHistory)
        val next = activity.findViewById<Button>(R.id.morePointHistory)
        val texts = Properties.getHistory(marker(93))
        assertEquals(8, texts.size)
        // Opening the history shows the first text and sets "text1" on the visit entry.
        assertEquals(texts[0], text.text.toString())
        assertTrue(lastActivity().getBoolean("text1"))
        // For i = 1 through 7, each click shows texts[i] and sets flag text2 through text8, so all
        // eight texts are seen.
        for (i in 1 until 8) {
            assertEquals(View.VISIBLE, next.visibility)
            next.performClick()
            assertEquals(texts[i], text.text.toString())
            assertTrue(lastActivity().getBoolean("text${i + 1}"))
        }
        assertEquals(View.GONE, next.visibility)
        // All those flag updates replaced the same last entry instead of adding new ones.
        assertEquals(1, JSONObject(DB(app).getUser(1)!!.activity).getJSONArray("activity").length())

        activity.findViewById<View>(R.id.closePointHistory).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pointHistory).visibility)
    }

    @Test
    fun compassNeedleTurnsAgainstTheHeading() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensors must exist before the map opens, because the activity looks them up when it
        // starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        val activity = MapSupport.openMap()

        fun sense(type: Int, vararg values: Float) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build()
            )
        }
        // Gravity along +z only: the device lies flat.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        sense(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f) // the device's top points east
        idle()
        val needle = activity.findViewById<View>(R.id.compassNeedle)
        assertEquals(View.VISIBLE, needle.visibility)
        val rotation = needle.animation as RotateAnimation
        // RotateAnimation has no getter for its end angle, so the private field is read by
        // reflection.
        val toDegrees = RotateAnimation::class.java.getDeclaredField("mToDegrees").apply { isAccessible = true }
        // With the top facing east (heading 90°), the needle is turned −90° to keep pointing
        // north, within 1°.
        assertEquals(-90f, toDegrees.getFloat(rotation), 1f)
    }

    @Test
    fun withoutCompassSensorsTheNeedleHidesAndAnAlertSaysSo() {
        val activity = MapSupport.openMap()
        // No sensors were added here, so the needle is hidden at once.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.compassNeedle).visibility)
        // The compass alert appears only after about 5 s.
        idle(5100)
        val panel = activity.findViewById<View>(R.id.alertModal)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(activity.findViewById<TextView>(R.id.alertTitle).text.contains("brújula no se encuentra disponible"))

        // a later alert shows in full until its own fade, then again once that one has hidden it
        idle(4000)
        MapAlertModal(activity, MapActivity.map).showAlertModal("Te encuentras dentro del itinerario", R.drawable.circle_green, 5)
        idle(2000) // the compass alert's fade was due now
        // A drawn alpha of 1 means the earlier alert's fade did not dim the newer message.
        assertEquals(1f, drawnAlpha(panel), 0f)
        idle(14_000)
        // After 14 more seconds the second alert has faded and hidden the panel.
        assertEquals(View.GONE, panel.visibility)
        MapAlertModal(activity, MapActivity.map).showAlertModal("Te encuentras fuera del itinerario", R.drawable.circle_red, 5)
        assertEquals(View.VISIBLE, panel.visibility)
        // A new alert after a hide shows at full opacity again.
        assertEquals(1f, drawnAlpha(panel), 0f)
    }

    @Test
    fun gpsOffOpensTheErrorScreenWhoseBackReloads() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val closed = Robolectric.buildActivity(MapActivity::class.java, MapSupport.loadMapIntent()).setup()
        closed.pause().stop().destroy() // a closed map no longer checks the GPS
        // The provider is turned off only after the first map is destroyed, so any ErrorActivity
        // start in the next 10 s would come from that closed screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle(10_000)
        // Drains every activity the application started, stopping at null, and checks that none is
        // ErrorActivity.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component!!.className == ErrorActivity::class.java.name })

        val activity = MapSupport.openMap()
        // A map opened with the GPS off finishes itself and starts ErrorActivity.
        idle()
        assertTrue(activity.isFinishing)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ErrorActivity::class.java.name, intent.component!!.className)

        val error = Robolectric.buildActivity(ErrorActivity::class.java, intent).setup().get()
        // The error message row carries a left drawable.
        assertNotNull(error.findViewById<TextView>(R.id.infoMessage2).compoundDrawables[0])
        error.findViewById<View>(R.id.backButton).performClick()
        // Back restarts loading through LoadActivity and closes the error screen.
        assertEquals(LoadActivity::class.java.name, shadowOf(error).nextStartedActivity.component!!.className)
        assertTrue(error.isFinishing)
    }
}
