/*
 * Robolectric tests of where the accept button of AlertMessageActivity leads, depending on user
 * 1's row: a new install goes to registration, a mailed code goes to activation until the fifth
 * attempt, and a registered user goes to loading. Each check opens a fresh AlertMessageActivity
 * and reads the activity it started.
 */
package com.example.mapuca

import android.content.ContentValues
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertMessageActivityTest {
    private val db = DB(RuntimeEnvironment.getApplication())

    /**
     * Builds and shows the screen, taps accept, asserts that the screen finishes, and returns the
     * class of the activity it started.
     */
    private fun acceptGoesTo(): Class<*> {
        val activity = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.acceptButton).performClick()
        assertTrue(activity.isFinishing)
        return Class.forName(shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Writes the given columns on user 1 as strings, e.g. "max_requests" to "4".
     */
    private fun setUser(vararg pairs: Pair<String, String>) {
        db.update("user", ContentValues().apply { pairs.forEach { put(it.first, it.second) } }, "id = ?", arrayOf("1"))
    }

    @Test
    fun newUserIsCreatedAndSentToRegistration() {
        assertFalse(db.userExists(1))
        assertEquals(RegistrationActivity::class.java, acceptGoesTo())
        val user = db.getUser(1)!!
        assertFalse(user.isRegistered)
        assertEquals("{\"activity\":[]}", user.activity)
    }

    @Test
    fun mailSentGoesToActivationUntilTheFifthAttempt() {
        acceptGoesTo()
        setUser("send_mail" to "1", "max_requests" to "4")
        assertEquals(ActivationActivity::class.java, acceptGoesTo())

        // Reaching 5 sends the user back to registration and resets send_mail and the counter to
        // 1, as the assertions below require.
        setUser("max_requests" to "5")
        assertEquals(RegistrationActivity::class.java, acceptGoesTo())
        val user = db.getUser(1)!!
        assertFalse(user.sendMail)
        assertEquals(1, user.maxRequests)
    }

    @Test
    fun registeredUserGoesToLoading() {
        acceptGoesTo()
        setUser("is_registered" to "1", "send_mail" to "1")
        assertEquals(LoadActivity::class.java, acceptGoesTo())
    }
}
