/*
 * Exercises RegistrationActivity against a local GreenMail SMTP server started before each test
 * and stopped after it. System properties point the app's mail settings at that server's host and
 * dynamic port. The activity is reached the way a new user reaches it, through the notice screen's
 * accept button. The mail is sent off the main thread, so results are polled by idling the main
 * looper and sleeping. The tests check that the mail carries the stored code, what is shown on
 * empty, malformed or failed sends, and the link to activation.
 */
package com.example.mapuca

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import org.junit.After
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
class RegistrationActivityTest {
    /**
     * The dynamic port lets the server take a free port instead of a fixed one. With
     * authentication disabled it accepts mail without credentials.
     */
    private val smtp = GreenMail(ServerSetupTest.SMTP.dynamicPort())
        .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
    /**
     * Reads user row 1, which the notice screen creates.
     */
    private val db = DB(RuntimeEnvironment.getApplication())

    @Before
    fun startSmtp() {
        smtp.start()
        // The properties are set after start, because the port is known only once the server is
        // running.
        System.setProperty("mapuca.smtp.host", "127.0.0.1")
        System.setProperty("mapuca.smtp.port", smtp.smtp.port.toString())
    }

    @After
    fun stopSmtp() {
        smtp.stop()
        // Cleared after each test so later tests do not see this server's address.
        System.clearProperty("mapuca.smtp.host")
        System.clearProperty("mapuca.smtp.port")
    }

    /** RegistrationActivity as the notice screen opens it for a new user. */
    private fun registration(): RegistrationActivity {
        val notice = Robolectric.buildActivity(AlertMessageActivity::class.java).setup().get()
        notice.findViewById<Button>(R.id.acceptButton).performClick()
        // Uses the notice screen's own intent, so the registration screen gets whatever extras it
        // passes.
        val intent = shadowOf(notice).nextStartedActivity
        return Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get()
    }

    private fun register(activity: RegistrationActivity, email: String) {
        activity.findViewById<EditText>(R.id.editTextEmail).setText(email)
        activity.findViewById<Button>(R.id.buttonRegister).performClick()
    }

    /** Runs the main looper until the activity starts another one (the mail is sent off it). */
    private fun awaitNextActivity(activity: RegistrationActivity): Intent? {
        // Up to 100 rounds of 50 ms, about 5 s, before giving up and returning null.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun validEmailMailsTheStoredCodeAndOpensActivation() {
        val activity = registration()
        register(activity, "visitante@example.com")

        val next = awaitNextActivity(activity)
        assertEquals(ActivationActivity::class.java.name, next!!.component!!.className)
        assertTrue(activity.isFinishing)

        val user = db.getUser(1)!!
        assertEquals("visitante@example.com", user.email)
        // sendMail is set only after a successful send, as the failure test below shows.
        assertTrue(user.sendMail)
        val mail = smtp.receivedMessages.single()
        assertEquals("visitante@example.com", mail.allRecipients.single().toString())
        val text = mail.content as String
        // The code in the mail body is the one stored for user 1.
        assertTrue(text.contains(user.code.toString()))
        assertTrue(text.contains("Tu código de activación es:"))
    }

    @Test
    fun emptyOrMalformedEmailSendsNothing() {
        val activity = registration()
        register(activity, "")
        // An empty field and a malformed address each give their own toast.
        assertEquals("Introduce tu correo electrónico", ShadowToast.getTextOfLatestToast())
        register(activity, "visitante@")
        assertEquals("El correo electrónico no es válido", ShadowToast.getTextOfLatestToast())

        // Neither attempt started another screen, and no mail reached the server.
        assertNull(awaitNextActivity(activity))
        assertEquals(0, smtp.receivedMessages.size)
        assertFalse(db.getUser(1)!!.sendMail)
        // The stored email stays empty.
        assertEquals("", db.getUser(1)!!.email)
    }

    @Test
    fun failedSendingKeepsTheUserHere() {
        val activity = registration()
        // With the server stopped the send fails, so the user row must not be marked as mailed.
        smtp.stop()
        register(activity, "visitante@example.com")

        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() != null) return@repeat
            Thread.sleep(50)
        }
        assertEquals("No se pudo enviar el correo, inténtalo de nuevo", ShadowToast.getTextOfLatestToast())
        // On failure the activity starts nothing and keeps the user here.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(db.getUser(1)!!.sendMail)
    }

    @Test
    fun linkOpensActivation() {
        val activity = registration()
        // The link opens activation directly, without sending a mail.
        activity.findViewById<android.view.View>(R.id.goToActivationCode).performClick()
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
