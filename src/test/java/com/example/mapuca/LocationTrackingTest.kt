/*
 * Robolectric tests of location tracking on the map. Fixes inside and outside a route corridor
 * drive the alert panel, the visible points, route notifications and sounds. Alert panels fade on
 * their own timers, a service started without permission stops, and the sound service stops itself
 * after playback. Each test starts from a reset app state with a registered user and reads the
 * markers and pins that MapActivity and Point keep at class level.
 */
package com.example.mapuca

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.example.mapuca.MapSupport.app
import com.example.mapuca.MapSupport.drawnAlpha
import com.example.mapuca.MapSupport.fix
import com.example.mapuca.MapSupport.idle
import com.example.mapuca.MapSupport.marker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val notifications get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        MapSupport.resetAppState()
        MapSupport.registeredUser()
    }

    /**
     * Ids of the markers that are both visible and enabled, in list order.
     */
    private fun shown() = MapActivity.markers.filter { it.isVisible && it.isEnabled }.map { Properties.getId(it) }

    /** The in/out notification, if one was posted beside the service's own. */
    private fun routeNotification() =
        notifications.activeNotifications.map { it.notification }.lastOrNull { it.channelId.startsWith("paisaje_cultural_") && it.channelId != "paisaje_cultural_foreground" }

    private fun nextSound(): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return null
            // Drains started services until a BackgroundSoundService start turns up, skipping any
            // others; returns null once none remain.
            if (intent.component?.className == BackgroundSoundService::class.java.name) return intent
        }
    }

    @Test
    fun fixesInsideAndOutsideTheRoutesAlertNotifyAndRevealTheNearbyPoints() {
        val activity = MapSupport.openMap()
        MapSupport.startTracking()
        val alert = activity.findViewById<TextView>(R.id.alertTitle)

        fix(36.4025, -5.920) // on the first route, far from its points
        assertEquals("Te encuentras dentro del itinerario", alert.text.toString())
        assertEquals(listOf(73, 74, 75), shown())
        // The first entry produces neither a notification nor a sound; only later changes do, as
        // the following fixes check.
        assertNull("the first change only shows the panel", routeNotification())
        assertNull(nextSound())

        MapSupport.tap(marker(74))
        val pin = Point.pinList.single()
        // Coming close to point 74 hides its marker and the pin that the tap opened.
        fix(36.4076, -5.9003) // about 50 m from point 74
        assertEquals(listOf(73, 75), shown())
        assertFalse(pin.isVisible || pin.isEnabled)

        fix(36.6, -5.7) // outside every corridor
        assertEquals("Te encuentras fuera del itinerario", alert.text.toString())
        assertTrue(shown().isEmpty())
        assertEquals("paisaje_cultural_out", routeNotification()!!.channelId)
        // nextSound consumes the start of the out sound, so the next check sees only the in sound.
        assertEquals(R.raw.out, nextSound()!!.getIntExtra("SOUND_RES_ID", 0))

        fix(36.4025, -5.920)
        assertEquals("Te encuentras dentro del itinerario", alert.text.toString())
        assertEquals("paisaje_cultural_in", routeNotification()!!.channelId)
        assertEquals(R.raw.`in`, nextSound()!!.getIntExtra("SOUND_RES_ID", 0))
    }

    @Test
    fun eachAlertShowsInFullUntilItsOwnFadeHidesIt() {
        val activity = MapSupport.openMap()
        val panel = activity.findViewById<View>(R.id.alertModal)
        val alerts = MapAlertModalBackground(activity)
        alerts.showAlertModal(MapActivity.map, "Te encuentras dentro del itinerario", R.drawable.circle_green, 3)
        idle(14_000) // 3 s shown, then a 10 s fade
        assertEquals(View.GONE, panel.visibility)

        // A second alert shows at full opacity straight away.
        alerts.showAlertModal(MapActivity.map, "Te encuentras fuera del itinerario", R.drawable.circle_red, 3)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(1f, drawnAlpha(panel), 0f)
        idle(2000)
        // Shown 2 s after the red alert. At 4 s that alert's 3 s display is over, yet the panel
        // stays fully opaque, so a new alert holds the panel against the earlier timer.
        alerts.showAlertModal(MapActivity.map, "Te encuentras dentro del itinerario", R.drawable.circle_green, 3)
        idle(2000) // the earlier alert's fade was due now
        assertEquals(1f, drawnAlpha(panel), 0f)
        // At 16 s, 14 s after the last alert and past its 3 s plus 10 s, the panel is gone.
        idle(12_000)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun serviceStartedBeforeThePermissionStopsCleanly() {
        // hasPermissions is shared state on MapActivity; the test passes if creating, starting and
        // destroying the service throws nothing, even though the flag changes in between.
        MapActivity.hasPermissions = false
        val service = Robolectric.buildService(BackgroundService::class.java).create().startCommand(0, 1)
        MapActivity.hasPermissions = true // granted later
        service.destroy()
    }

    @Test
    fun soundServicePlaysTheGivenSoundAndStopsWhenItEnds() {
        // Every media file reports 300 ms of playback and no preparation delay, so idling for 1 s
        // runs playback to its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val intent = Intent(app, BackgroundSoundService::class.java).putExtra("SOUND_RES_ID", R.raw.`in`)
        val service = Robolectric.buildService(BackgroundSoundService::class.java, intent).create().startCommand(0, 1).get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        idle(1000)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
