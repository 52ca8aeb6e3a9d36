/*
 * Checks BridgeServer over a real socket that carries one JSON object per line. An agent registers
 * and reports aircraft state. It receives a command, a flight plan and voice data in the order
 * they were sent. It sends voice back, which shows up on messages. Its entries are removed once
 * the socket closes. waitUntil is internal, so other test packages in the module use it too.
 */
package com.jalvilia.wedeck.shared.bridge

import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Waits up to 5 s for [cond]. */
internal fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // Polls every 20 ms and throws IllegalStateException with the message timed out after 5 s.
    while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class BridgeServerTest {
    private val server = BridgeServer()

    @After fun tearDown() = server.stop()

    @Test fun agentRegistersStreamsReceivesAndLeaves() = runBlocking {
        // Port 0 asks for any free port; server.port then gives the one actually bound.
        assertTrue(server.start(0, null))
        assertTrue(server.isRunning)
        Socket("127.0.0.1", server.port).use { s ->
            s.soTimeout = 5000
            val out = s.getOutputStream().bufferedWriter()
            val inp = s.getInputStream().bufferedReader()
            fun say(json: String) { out.write(json + "\n"); out.flush() }
            // 注册前的位置不计入
            say("""{"type":"aircraft","lat":1.0,"lon":2.0}""")
            say("""{"type":"register","agent_id":"pc1","name":"Desk 1","sim":"X-Plane 12"}""")
            say("""{"type":"aircraft","callsign":"CCA101","lat":31.2,"lon":121.3,"alt":3500,"heading":90,"ground_speed":180,"vertical_speed":-500}""")
            // Aircraft are keyed by agent id, and appear only for a registered agent.
            waitUntil { server.aircraft.value.containsKey("pc1") }
            assertEquals(setOf("pc1"), server.agents.value.keys)
            assertEquals("Desk 1", server.agents.value["pc1"]!!.name)
            // JSON integers come out as doubles, in the order altitude, heading, ground speed,
            // vertical speed.
            assertEquals(BridgeServer.RemoteAircraft("pc1", "CCA101", 31.2, 121.3, 3500.0, 90.0, 180.0, -500.0),
                server.aircraft.value["pc1"])

            server.sendCommand("pc1", "set_dref", mapOf("name" to "sim/cockpit/autopilot/altitude", "value" to 5000.0))
            server.sendFlightPlan("pc1", listOf(mapOf("ident" to "ZSSS", "lat" to 31.19, "lon" to 121.33)))
            server.sendVoiceData("pc1", "AAEC")
            // Sent to an id that no agent registered; the server must not fail on it.
            server.sendCommand("nobody", "sim_command", mapOf("command" to "x"))
            // Replies are read in the order they were sent: command, flight plan, then voice.
            val cmd = JSONObject(inp.readLine())
            assertEquals("command", cmd.getString("type"))
            assertEquals("set_dref", cmd.getString("action"))
            assertEquals(5000.0, cmd.getJSONObject("params").getDouble("value"), 0.0)
            val plan = JSONObject(inp.readLine())
            assertEquals("flight_plan", plan.getString("type"))
            assertEquals("ZSSS", plan.getJSONArray("waypoints").getJSONObject(0).getString("ident"))
            assertEquals("""{"type":"voice_data","audio":"AAEC"}""", inp.readLine())

            // Unconfined runs the collector on this thread until it suspends. It is therefore
            // subscribed before the agent sends, and cannot miss the voice frame.
            val voice = async(Dispatchers.Unconfined) { server.messages.first { it.first == "voice_data" } }
            say("""{"type":"voice_data","audio":"UENN"}""")
            val (type, payload) = withTimeout(5000) { voice.await() }
            assertEquals("voice_data" to "UENN", type to payload["audio"] as? String)
        }
        // Entries are removed once the closed socket is noticed, which may come later, hence the
        // wait.
        waitUntil { server.agents.value.isEmpty() && server.aircraft.value.isEmpty() }
    }

    @Test fun busyPortIsRefused() {
        assertTrue(server.start(0, null))
        val second = BridgeServer()
        // A port that is already bound makes start return false and leaves the second server
        // stopped.
        assertFalse(second.start(server.port, null))
        assertFalse(second.isRunning)
    }
}
