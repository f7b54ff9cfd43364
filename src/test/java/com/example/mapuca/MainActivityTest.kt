/*
 * Launches MainActivity in Robolectric and checks that it only shows an alert dialog saying access
 * has expired. The test also checks that no splash layout and no delayed start of another screen
 * follow, and that the dialog's positive button finishes the activity.
 */
package com.example.mapuca

import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The README's start command: the launcher screen as a user sees it today. */
    @Test
    fun launchAfterTheDeadlineShowsOnlyTheExpiryDialogAndSalirClosesTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val shadow = shadowOf(dialog)
        // Prints the dialog's title, message and button label to the test output, so a failing run
        // shows what was on screen.
        println("Pantalla: ${shadow.title} / ${shadow.message} [${dialog.getButton(AlertDialog.BUTTON_POSITIVE).text}]")

        assertEquals("Acceso restringido", shadow.title.toString())
        assertTrue(shadow.message.toString().contains("ha expirado"))
        assertTrue(dialog.isShowing)
        // no splash layout, and the timed redirect is never scheduled
        assertNull(activity.findViewById(R.id.backgroundImageView))
        // Advancing the main looper six seconds runs any delayed task that was posted, so a
        // scheduled redirect would show up as a started activity here.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertNull(shadowOf(activity).nextStartedActivity)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click's queued work before the activity's finishing state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
