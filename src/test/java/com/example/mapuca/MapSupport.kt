package com.example.mapuca

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.Button
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the map the way the app does, and feeds it what a user and the GPS would. */
object MapSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Clears what the app keeps in companion objects between screens. */
    fun resetAppState() {
        Point.pinList.clear()
        LocationServiceBackground.isInside = false
        LocationServiceBackground.afterFirst = false
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    /** User row 1 made by the notice screen, then registered. */
    fun registeredUser() {
        val notice = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        notice.findViewById<Button>(R.id.acceptButton).performClick()
        DB(app).update("user", ContentValues().apply { put("is_registered", 1); put("email", "visitante@example.com") }, "id = ?", arrayOf("1"))
    }

    /** LoadActivity reads the assets on its own thread, then starts MapActivity. */
    fun loadMapIntent(): Intent {
        val load = Robolectric.buildActivity(LoadActivity::class.java).setup().get()
        repeat(200) {
            idle()
            // Skips intents started before, such as the notice screen's.
            shadowOf(load).nextStartedActivity?.takeIf { it.component?.className == MapActivity::class.java.name }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("LoadActivity did not open the map")
    }

    fun openMap(): MapActivity =
        Robolectric.buildActivity(MapActivity::class.java, loadMapIntent()).setup().get()

    /** Runs the BackgroundService that MapActivity started. */
    fun startTracking(): BackgroundService {
        var intent: Intent?
        do {
            intent = shadowOf(app).nextStartedService
        } while (intent != null && intent.component?.className != BackgroundService::class.java.name)
        return Robolectric.buildService(BackgroundService::class.java, intent!!).create().startCommand(0, 1).get()
    }

    /** A GPS fix, 8 s after the previous one as the app asks for them. */
    fun fix(latitude: Double, longitude: Double) {
        idle(8000)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        idle()
    }

    /** A single tap on the marker as the map's gesture detector hands it to the overlays. */
    fun tap(marker: Marker): Boolean {
        val map = MapActivity.map
        map.controller.setCenter(marker.position)
        val pixel = map.projection.toPixels(marker.position, null)
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pixel.x.toFloat(), pixel.y.toFloat(), 0)
        val handled = map.overlayManager.onSingleTapConfirmed(event, map)
        idle()
        return handled
    }

    /** The alpha the view is drawn with: its fade's, where one is attached. */
    fun drawnAlpha(view: View): Float {
        val fade = view.animation ?: return 1f
        return Transformation().also { fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), it) }.alpha
    }

    fun marker(id: Int): Marker = MapActivity.markers.first { Properties.getId(it) == id }
}
