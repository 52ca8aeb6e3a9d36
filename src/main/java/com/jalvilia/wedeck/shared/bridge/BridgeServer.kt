/*
 * Runs a line-based JSON hub that PC agents connect to. start opens the listener and accepts each
 * socket in its own coroutine. serve parses each line, tracks registered agents and their latest
 * aircraft in state flows, and rebroadcasts every message. Outgoing messages go through send,
 * which looks the agent up in the current agents map and writes on one serial dispatcher. When a
 * connection ends, its agent and aircraft entries are removed, and stop tears everything down.
 */
package com.jalvilia.wedeck.shared.bridge

import android.util.Log
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agent Hub 服务端：PC 端 Agent 连入（TLS 或明文 TCP），双向每行一条 JSON。
 *
 * Agent → 本端: {"type":"register","agent_id","name","sim"}、
 *   {"type":"aircraft","callsign","lat","lon","alt","heading","ground_speed","vertical_speed"}、
 *   {"type":"voice_data","audio":base64}；每条消息都以 (type, payload) 发到 [messages]。
 * 本端 → Agent: {"type":"command","action","params"}、{"type":"flight_plan","waypoints"}、
 *   {"type":"voice_data","audio"}。
 */
class BridgeServer {

    /**
     * One registered agent, keyed by agentId in agents; socket is what send writes to.
     */
    data class AgentConnection(
        val agentId: String,
        val name: String,
        val sim: String,
        val address: String,
        internal val socket: Socket,
    )

    /**
     * The latest position report of an agent; there is one per agent, replaced by each new report.
     */
    data class RemoteAircraft(
        val agentId: String,
        val callsign: String,
        val lat: Double,
        val lon: Double,
        val alt: Double,
        val heading: Double,
        val groundSpeed: Double,
        val verticalSpeed: Double,
    )

    /**
     * SupervisorJob keeps one failing connection coroutine from cancelling the accept loop or the
     * other connections.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 单线程发送：消息按调用顺序写出
    private val sendDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var serverSocket: ServerSocket? = null

    var port: Int = 0
        private set
    /**
     * False before start, after stop, or once the listener has closed.
     */
    val isRunning: Boolean get() = serverSocket?.isClosed == false

    private val _agents = MutableStateFlow<Map<String, AgentConnection>>(emptyMap())
    val agents: StateFlow<Map<String, AgentConnection>> = _agents
    private val _aircraft = MutableStateFlow<Map<String, RemoteAircraft>>(emptyMap())
    val aircraft: StateFlow<Map<String, RemoteAircraft>> = _aircraft
    /**
     * Holds up to 64 undelivered messages. When that buffer is full, tryEmit in serve returns
     * false and the message is lost. With no collector, messages are simply discarded.
     */
    private val _messages = MutableSharedFlow<Pair<String, Map<String, Any?>>>(extraBufferCapacity = 64)
    val messages: SharedFlow<Pair<String, Map<String, Any?>>> = _messages

    /** sslServerSocket 为 null 时在 port 上开明文 TCP；port 0 取任一空闲端口 */
    fun start(port: Int, sslServerSocket: SSLServerSocket?): Boolean {
        return try {
            // With an SSL socket the port argument is ignored and the socket's own bound port is
            // used. port always reports the actual port, so 0 becomes the system-chosen one.
            val ss = sslServerSocket ?: ServerSocket(port)
            serverSocket = ss
            this.port = ss.localPort
            scope.launch {
                while (!ss.isClosed) {
                    // accept throws once the listener is closed, which ends this loop.
                    val socket = try { ss.accept() } catch (e: Exception) { break }
                    scope.launch { serve(socket) }
                }
            }
            Log.i("BridgeServer", "listening on ${this.port} tls=${sslServerSocket != null}")
            true
        } catch (e: Exception) {
            Log.e("BridgeServer", "start error: ${e.message}")
            false
        }
    }

    fun stop() {
        // Closing the listener first ends the accept loop. Closing each agent socket then makes
        // its blocking read fail, so serve exits.
        serverSocket?.close()
        _agents.value.values.forEach { runCatching { it.socket.close() } }
        scope.cancel()
        // The maps are emptied here directly rather than waiting for each serve's finally block,
        // which runs asynchronously after its socket closes.
        _agents.value = emptyMap()
        _aircraft.value = emptyMap()
    }

    private fun serve(socket: Socket) {
        var agentId: String? = null
        try {
            // Any exception ends the whole session through the catch below: a closed socket, a
            // read failure, or a line that is not valid JSON.
            socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                val obj = JSONObject(line)
                val type = obj.optString("type")
                when (type) {
                    "register" -> {
                        // Without agent_id, the ID falls back to host:port. Registering an ID that
                        // is already present replaces that entry.
                        val id = obj.optString("agent_id").ifEmpty { "${socket.inetAddress.hostAddress}:${socket.port}" }
                        agentId = id
                        _agents.update { it + (id to AgentConnection(id, obj.optString("name", id),
                            obj.optString("sim"), "${socket.inetAddress.hostAddress}:${socket.port}", socket)) }
                    }
                    // 注册前的位置没有归属，丢弃
                    "aircraft" -> agentId?.let { id ->
                        _aircraft.update { it + (id to RemoteAircraft(id, obj.optString("callsign"),
                            obj.optDouble("lat", 0.0), obj.optDouble("lon", 0.0), obj.optDouble("alt", 0.0),
                            obj.optDouble("heading", 0.0), obj.optDouble("ground_speed", 0.0),
                            obj.optDouble("vertical_speed", 0.0))) }
                    }
                }
                // Every message, including register and aircraft, is published with its type.
                // JSONObject.NULL values become Kotlin null, while nested objects and arrays stay
                // org.json types.
                _messages.tryEmit(type to obj.keys().asSequence().associateWith { k -> obj.opt(k).takeIf { it != JSONObject.NULL } })
            }
        } catch (e: Exception) {
            Log.w("BridgeServer", "agent $agentId closed: ${e.message}")
        } finally {
            // Only a registered session removes entries, and it removes both the agent and its
            // aircraft.
            agentId?.let { id -> _agents.update { it - id }; _aircraft.update { it - id } }
            runCatching { socket.close() }
        }
    }

    private fun send(agentId: String, msg: JSONObject) {
        // An unknown or disconnected agent makes the send a silent no-op. The trailing newline is
        // the line framing the agent reads by.
        val conn = _agents.value[agentId] ?: return
        scope.launch(sendDispatcher) { sendToAgent(conn.socket, agentId, msg.toString() + "\n") }
    }

    /**
     * params is wrapped as a nested JSON object inside the command.
     */
    fun sendCommand(agentId: String, action: String, params: Map<String, Any>) =
        send(agentId, JSONObject().put("type", "command").put("action", action).put("params", JSONObject(params)))

    fun sendFlightPlan(agentId: String, waypoints: List<Map<String, Any>>) =
        send(agentId, JSONObject().put("type", "flight_plan").put("waypoints", JSONArray(waypoints.map { JSONObject(it) })))

    fun sendVoiceData(agentId: String, audioBase64: String) =
        send(agentId, JSONObject().put("type", "voice_data").put("audio", audioBase64))
}
