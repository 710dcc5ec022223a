/*
 * Checks that a mode change made on the server by a second client reaches an open home tab by
 * push. The phone logs in first. The test then logs in again and sets a mode over plain HTTP, and
 * it counts the phone's mode reads before and after the push.
 */
package com.garlenex.fourSecure.websocket

import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.homeTab.TabsTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

class RealTimeModeJobTest : TabsTest() {

    /** What another phone of the same account sends to the portal. */
    private fun post(path: String, token: String?, body: JSONObject): JSONObject {
        val c = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // The login call passes no token, so the header is left off.
        token?.let { c.setRequestProperty("token", it) }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun aModeSetOnAnotherPhoneShowsOnTheHomeTabWithoutAPoll() {
        val main = loginToHome("solo", "solo1234")
        val mode = main.findViewById<TextView>(R.id.current_mode_textview)
        assertEquals("Security mode home", mode.text.toString())
        assertTrue("the phone listens for pushes", await { server.pushClients() == 1 })
        // Mode reads so far, so that the end of the test can require exactly one more.
        val reads = requestCount("GET panel/mode")

        val token = post("auth/login", null, JSONObject().put("account", "solo").put("password", "solo1234")).getString("token")
        // The token from the second login authorizes the mode change on area 1.
        assertTrue(post("panel/mode", token, JSONObject().put("area", "1").put("mode", "arm").put("pincode", "4321")).getBoolean("result"))

        // the push makes the home tab read the modes once, well before any poll would
        assertTrue(await(3000) { mode.text.toString() == "Security mode away" })
        assertEquals(reads + 1, requestCount("GET panel/mode"))
    }
}
