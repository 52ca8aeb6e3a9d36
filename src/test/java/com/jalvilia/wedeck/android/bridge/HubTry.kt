// Try-out of the Agent Hub with the stand-in agent (not a unit test: it waits up to 60 s for an agent).
// Kept out of the normal test run (like LaunchApp). Run together:
//   bash build.sh test -Dtest=HubTry [-Dhub.tls=false]   (TLS on 29998)
//   python3 stubs/agent/agent.py --port 29998 [--no-tls] --voice-every 4
package com.jalvilia.wedeck.android.bridge

import com.jalvilia.wedeck.android.voice.VoiceEngine
import com.jalvilia.wedeck.shared.bridge.BridgeServer
import com.jalvilia.wedeck.shared.bridge.waitUntil
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HubTry {
    @Test fun hub() {
        // Any hub.tls value other than exactly "true" runs the hub over plain TCP. The port comes
        // from hub.port, defaulting to 29998.
        val tls = System.getProperty("hub.tls", "true") == "true"
        val port = Integer.getInteger("hub.port", 29998)
        val server = BridgeServer()
        // With TLS the hub is handed the app's SSL server socket from TlsHelper; in plain mode
        // null is passed instead.
        val ok = server.start(port, if (tls) TlsHelper.createSslServerSocket(RuntimeEnvironment.getApplication(), port) else null)
        println("[hub] start($port, tls=$tls) = $ok; waiting for an agent")
        val scope = CoroutineScope(Dispatchers.IO)
        // The collector runs on its own IO scope, so voice_data messages print while this thread
        // polls and sends. Other message types are ignored.
        scope.launch { server.messages.collect { (type, payload) ->
            if (type == "voice_data") (payload["audio"] as? String)?.let { println("[hub] voice_data from agent: ${VoiceEngine.decodeBase64(it).size} bytes") }
        } }
        val end = System.currentTimeMillis() + 60000
        while (server.agents.value.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        // first() throws if no agent registered within the 60 s, which ends the run; otherwise the
        // first agent is the one driven.
        val id = server.agents.value.keys.first()
        println("[hub] agents = ${server.agents.value.values.map { "${it.agentId} '${it.name}' sim=${it.sim} from ${it.address}" }}")
        // Commands wait until that agent has reported aircraft state.
        waitUntil { server.aircraft.value.containsKey(id) }
        println("[hub] aircraft = ${server.aircraft.value[id]}")
        // Toggling pause twice leaves the simulator's pause state as it was.
        server.sendCommand(id, "sim_command", mapOf("command" to "sim/operation/pause_toggle"))
        server.sendCommand(id, "sim_command", mapOf("command" to "sim/operation/pause_toggle"))
        server.sendCommand(id, "set_dref", mapOf("name" to "sim/cockpit/autopilot/altitude", "value" to 6000.0))
        // The altitude is 1000 m given in feet: 1000 × 3.28084 = 3280.84.
        server.sendCommand(id, "reposition", mapOf("lat" to 31.1434, "lon" to 121.8052, "alt" to 1000 * 3.28084, "hdg" to 170.0))
        server.sendFlightPlan(id, listOf(
            mapOf("ident" to "PD", "lat" to 31.05, "lon" to 121.83, "alt" to 4000),
            mapOf("ident" to "DUMET", "lat" to 30.9, "lon" to 121.9, "alt" to 6000)))
        // The voice payload is a zero-filled buffer, Base64-encoded with the same VoiceEngine
        // helpers the collector uses to decode incoming audio.
        server.sendVoiceData(id, VoiceEngine.encodeBase64(ByteArray(3200)))
        // Three snapshots 2.5 s apart, about 7.5 s in all, show whether the commands changed the
        // reported aircraft.
        repeat(3) { Thread.sleep(2500); println("[hub] aircraft = ${server.aircraft.value[id]}") }
        // After stop, the print shows which agents and aircraft the server still holds.
        server.stop()
        println("[hub] stopped; agents=${server.agents.value} aircraft=${server.aircraft.value}")
        scope.cancel()
    }
}
