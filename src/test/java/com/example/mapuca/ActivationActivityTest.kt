/*
 * Robolectric tests of ActivationActivity, reached the same way the app reaches it. Before each
 * test, a first AlertMessageActivity accept creates user 1 and leads to registration. The code
 * 123456 and send_mail are then written straight to DB, a second accept starts ActivationActivity,
 * and that started intent builds the activity under test. The tests cover a correct code, repeated
 * wrong codes up to the attempt limit, and an empty code.
 */
package com.example.mapuca

import android.content.ContentValues
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    private val db = DB(RuntimeEnvironment.getApplication())

    /** A user whose code was mailed: the notice screen opens ActivationActivity. */
    private lateinit var activity: ActivationActivity

    @Before
    fun mailedUser() {
        val notice = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        notice.findViewById<Button>(R.id.acceptButton).performClick()
        // Confirms the new user was sent to registration, which proves user 1 exists before the
        // update below.
        assertEquals(RegistrationActivity::class.java.name, shadowOf(notice).nextStartedActivity.component!!.className)
        db.update("user", ContentValues().apply { put("code", 123456); put("send_mail", 1) }, "id = ?", arrayOf("1"))
        val again = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        again.findViewById<Button>(R.id.acceptButton).performClick()
        // Built from the intent the notice screen actually started, so the test enters the screen
        // exactly as the app does.
        activity = Robolectric.buildActivity(ActivationActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
    }

    private fun activate(code: String) {
        activity.findViewById<EditText>(R.id.editActivation).setText(code)
        activity.findViewById<Button>(R.id.buttonActivation).performClick()
    }

    @Test
    fun storedCodeRegistersTheUserAndOpensLoading() {
        activate("123456")
        assertTrue(db.isUserRegistered(1))
        assertEquals(LoadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongCodeCountsAnAttemptAndTheFifthSendsBackToRegistration() {
        // The counter starts at 1, as emptyCodeOnlyAsksForIt shows, so four misses bring it to 5,
        // the value at which the notice screen sends the user back to registration.
        repeat(4) { activate("654321") }
        assertEquals("El código de activación no es correcto", ShadowToast.getTextOfLatestToast())
        assertFalse(db.isUserRegistered(1))
        assertEquals(5, db.getMaxRequests(1))
        // A miss never navigates anywhere; only the next AlertMessageActivity reacts to the count.
        assertNull(shadowOf(activity).nextStartedActivity)

        val notice = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        notice.findViewById<Button>(R.id.acceptButton).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(notice).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyCodeOnlyAsksForIt() {
        activate("")
        assertEquals("Introduce el código de activación", ShadowToast.getTextOfLatestToast())
        // An empty code is rejected before DB is touched, so the counter keeps its starting value
        // of 1.
        assertEquals(1, db.getMaxRequests(1))
        activity.findViewById<android.view.View>(R.id.goToRegistration).performClick()
        assertEquals(RegistrationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
