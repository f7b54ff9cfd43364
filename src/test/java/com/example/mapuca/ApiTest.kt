/*
 * Tests Api.sendData against a local ApiServer on the port named by api_url. Opening the map for a
 * registered user posts user 1's record exactly once, and with no user nothing is posted. The
 * server is stopped after each test.
 */
package com.example.mapuca

import apiserver.ApiServer
import com.example.mapuca.MapSupport.app
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /** The stand-in server on the port the api_url setting names. */
    private val server = ApiServer(URL(app.getString(app.resources.getIdentifier("api_url", "string", app.packageName))).port).start()

    @After
    fun stop() = server.stop()

    private fun awaitReceived(): List<String> {
        // Polls every 50 ms for up to 100 rounds, about 5 s in all, because the post is made on a
        // background coroutine.
        repeat(100) {
            if (server.received().isNotEmpty()) return server.received()
            Thread.sleep(50)
        }
        return server.received()
    }

    @Test
    fun openingTheMapPostsUserOnesRecord() {
        MapSupport.resetAppState()
        MapSupport.registeredUser()
        MapSupport.openMap()
        val record = JSONObject(awaitReceived().single())
        assertEquals(1, record.getInt("id"))
        assertEquals("visitante@example.com", record.getString("email"))
        assertTrue(record.getBoolean("is_registered"))
        assertEquals(0, record.getJSONObject("activity").getJSONArray("activity").length())
    }

    @Test
    fun sendDataWithoutAUserSendsNothing() {
        Api.sendData(app)
        // Waits briefly, since there is no expected post whose arrival could end the wait.
        Thread.sleep(300)
        assertTrue(server.received().isEmpty())
    }
}
