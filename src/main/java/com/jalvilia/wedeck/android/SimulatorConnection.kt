/*
 * Connects the app to a flight simulator, either directly through an X-Plane client or as a bridge
 * server that remote agents join, and publishes the resulting aircraft and traffic state as
 * StateFlows for the UI. connect() hands off to connectXPlane on the IO dispatcher. Its collector
 * copies each client sample into the raw aircraft flow and into a formatted AircraftInfo, and the
 * recording loop, the online navigation setup and the command methods all read that shared state.
 * Commands go to the selected agent when one is set and otherwise to the X-Plane client. FlightMap
 * and ADS-B providers run on their own and push their lists through callbacks, while the companion
 * object keeps the last connection and a short history in SharedPreferences.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import android.util.Log
import com.jalvilia.wedeck.android.bridge.TlsHelper
import com.jalvilia.wedeck.android.flightlog.FlightRecorder
import com.jalvilia.wedeck.android.license.LicenseManager
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import com.jalvilia.wedeck.android.traffic.AdsbAircraft
import com.jalvilia.wedeck.android.traffic.AdsbProvider
import com.jalvilia.wedeck.android.traffic.FlightMapProvider
import com.jalvilia.wedeck.android.traffic.NetworkPilot
import com.jalvilia.wedeck.android.voice.VoiceEngine
import com.jalvilia.wedeck.shared.bridge.BridgeServer
import com.jalvilia.wedeck.shared.xplane.XPlaneAircraftData
import com.jalvilia.wedeck.shared.xplane.XPlaneClient
import com.jalvilia.wedeck.shared.xplane.XPlaneConstants
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * 模拟器连接管理器。
 *
 * 管理模拟器的连接生命周期，
 * 暴露飞机状态 StateFlow 供 UI 订阅。
 * 持久化连接历史。
 */
class SimulatorConnection(private val appContext: Context) {

    /**
     * Both the direct X-Plane link and agent mode set CONNECTED, so onForeground tells them apart
     * by checking whether the client or the bridge server is present.
     */
    enum class Status {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR,
    }

    /**
     * The "---" defaults are what the UI shows until a sample carries a usable value, and
     * disconnect() restores them.
     */
    data class AircraftInfo(
        val lat: Double = 0.0,
        val lon: Double = 0.0,
        val alt: String = "---",
        val heading: String = "---",
        val speed: String = "---",
        val vs: String = "---",
        val onGround: Boolean = false,
        val lastUpdate: String = "",
    )

    /**
     * Launches run on the Main dispatcher unless they name another one. SupervisorJob keeps one
     * failing child, such as a collector or the recording loop, from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ── 飞行记录 ──
    val flightRecorder = FlightRecorder(appContext)
    /**
     * Holds the one-second sampling loop so that stopRecording can cancel it; it is null while
     * nothing is recording.
     */
    private var recorderJob: Job? = null
    private val _recordingState = MutableStateFlow(false)
    val recordingState: StateFlow<Boolean> = _recordingState

    // ── 在线导航数据 ──
    val license = com.jalvilia.wedeck.android.license.LicenseManager(appContext)
    /**
     * Its settings are applied only through syncOnlineNavState, which is called from init, the
     * useOnlineNav setter, startAgentServer and connect().
     */
    val onlineNav = OnlineNavProvider(scope)

    /** 是否使用在线导航（默认开启，需授权） */
    private val prefs = appContext.getSharedPreferences("wedeck_nav", Context.MODE_PRIVATE)
    /**
     * Defaults to true when the preference has never been written.
     */
    private val _useOnlineNav = MutableStateFlow(prefs.getBoolean("use_online_nav", true))
    val useOnlineNavFlow: StateFlow<Boolean> = _useOnlineNav
    /**
     * The setter persists the choice, updates the flow and resyncs the provider, but the license
     * check in syncOnlineNavState still decides whether online data is enabled.
     */
    var useOnlineNav: Boolean
        get() = _useOnlineNav.value
        set(value) {
            prefs.edit().putBoolean("use_online_nav", value).apply()
            _useOnlineNav.value = value
            syncOnlineNavState()
        }

    /**
     * This runs before the properties declared further down are initialised, so lastSettings is
     * still null here and the source falls back to xplane12.
     */
    init {
        syncOnlineNavState()
    }

    /** 将内部状态同步到 OnlineNavProvider */
    private fun syncOnlineNavState() {
        // Enabled only when the user preference and the ONLINE_NAV license feature are both true.
        onlineNav.enabled = useOnlineNav && license.isFeatureAllowed(
            com.jalvilia.wedeck.android.license.LicenseManager.Feature.ONLINE_NAV
        )
        onlineNav.licenseKey = license.licenseKey
        // Base URL order: stored preference first, then the wedeck.navBaseUrl system property,
        // otherwise the provider keeps its current value.
        onlineNav.baseUrl = prefs.getString("nav_base_url", null) ?: System.getProperty("wedeck.navBaseUrl") ?: onlineNav.baseUrl
        // The machine id is filled once, and later syncs leave a non-empty id alone.
        if (onlineNav.machineId.isEmpty()) onlineNav.machineId = license.getMachineId()
        // Only these three types map to distinct sources; any other type, or no settings yet, uses
        // xplane12.
        onlineNav.source = when (lastSettings?.simulatorType) {
            "XPlane" -> "xplane12"
            "MSFS" -> "msfs2020"
            "P3D" -> "p3d"
            else -> "xplane12"
        }
    }

    /** 开始录制（需授权） */
    fun startRecording() {
        // Returns silently when the license lacks recording or a session is already running, so
        // repeated calls never start a second loop.
        if (!license.isFeatureAllowed(
                com.jalvilia.wedeck.android.license.LicenseManager.Feature.RECORDING)) return
        if (flightRecorder.isRecording) return
        val id = flightRecorder.startSession()
        // A non-positive session id counts as failure: the state does not change and no sampling
        // loop starts.
        if (id > 0) {
            _recordingState.value = true
            recorderJob = scope.launch {
                while (isActive) {
                    // Reads the latest X-Plane sample. After a disconnect this is still the last
                    // sample, because disconnect() resets only aircraftInfo.
                    val data = _aircraftData.value
                    // The last five arguments are always passed as fixed zeros and false.
                    flightRecorder.sample(
                        data.lat, data.lon, data.alt, data.headingMag,
                        data.groundSpeed, data.verticalSpeed, data.pitch, data.bank,
                        data.onGround, data.ias, data.engineCount, data.totalFuelKgs,
                        0.0, 0.0, false, 0.0, 0.0,
                    )
                    delay(1000)
                }
            }
        }
    }

    /** 停止录制 */
    fun stopRecording() {
        // The loop is cancelled before the session is closed. Cancellation takes effect at the
        // loop's delay or at its next isActive check.
        recorderJob?.cancel()
        recorderJob = null
        flightRecorder.stopSession()
        _recordingState.value = false
    }

    // ── 连接状态 ──
    private val _status = MutableStateFlow(Status.DISCONNECTED)
    val status: StateFlow<Status> = _status

    // ── 飞机状态 ──
    private val _aircraftInfo = MutableStateFlow(AircraftInfo())
    val aircraftInfo: StateFlow<AircraftInfo> = _aircraftInfo

    /**
     * Raw sample written by the collector in connectXPlane and read once per second by the
     * recording loop.
     */
    private val _aircraftData = MutableStateFlow(XPlaneAircraftData())
    val aircraftData: StateFlow<XPlaneAircraftData> = _aircraftData

    // ── Bridge 服务端（Agent Hub 模式）──
    private var bridgeServer: BridgeServer? = null
    /**
     * Copies of the bridge server's agent and aircraft maps. They are filled by collectors started
     * in startAgentServer and cleared by stopAgentServer and disconnect().
     */
    private val _bridgeAgents = MutableStateFlow<Map<String, BridgeServer.AgentConnection>>(emptyMap())
    private val _bridgeAircraft = MutableStateFlow<Map<String, BridgeServer.RemoteAircraft>>(emptyMap())

    // ── 网络模拟源 ──
    private var flightMapProvider: FlightMapProvider? = null
    private val _networkPilots = MutableStateFlow<List<NetworkPilot>>(emptyList())
    val networkPilots: StateFlow<List<NetworkPilot>> = _networkPilots

    // ── ADS-B 实时飞机 ──
    private var adsbProvider: AdsbProvider? = null
    private val _adsbAircraft = MutableStateFlow<List<AdsbAircraft>>(emptyList())
    val adsbAircraft: StateFlow<List<AdsbAircraft>> = _adsbAircraft

    // 暴露给 UI 的状态
    val bridgeAgents: StateFlow<Map<String, BridgeServer.AgentConnection>> = _bridgeAgents
    val bridgeAircraft: StateFlow<Map<String, BridgeServer.RemoteAircraft>> = _bridgeAircraft

    /** 当前选中的 Agent ID */
    var selectedAgentId: String? = null

    // ── XPlane 客户端 ──
    private var xplaneClient: XPlaneClient? = null

    // ── 当前连接配置 ──
    private var lastSettings: ConnectionSettings? = null

    /**
     * True only while a bridge server exists and reports that it is running.
     */
    fun isAgentMode(): Boolean = bridgeServer?.isRunning == true

    /**
     * Reads 0 when no bridge server exists.
     */
    val agentPort: Int get() = bridgeServer?.port ?: 0

    /** 启动 Agent Bridge 服务端 */
    fun startAgentServer(port: Int = 29999, tls: Boolean = true): Boolean {
        // Agent 模式需要 Institutional 授权
        if (!license.isFeatureAllowed(com.jalvilia.wedeck.android.license.LicenseManager.Feature.AGENT)) {
            android.util.Log.w("SimConn", "Agent mode requires Institutional edition")
            return false
        }
        val server = BridgeServer()
        // 请求 TLS 但创建失败时不启动服务（不回退到明文 TCP）
        val serverSocket: SSLServerSocket? = if (tls) {
            try {
                TlsHelper.createSslServerSocket(appContext, port)
            } catch (e: Exception) {
                android.util.Log.w("SimConn", "TLS failed, agent server not started: ${e.message}")
                return false
            }
        } else null
        // A null socket, used when tls is false, is passed straight to start. On success the
        // status becomes CONNECTED, the same value the X-Plane path uses, and the server's flows
        // are collected into this class's copies.
        val ok = server.start(port, serverSocket)
        if (ok) {
            bridgeServer = server
            _status.value = Status.CONNECTED
            syncOnlineNavState()
            scope.launch { server.agents.collect { _bridgeAgents.value = it } }
            scope.launch { server.aircraft.collect { _bridgeAircraft.value = it } }
        }
        return ok
    }

    /** 停止 Agent Bridge 服务端 */
    fun stopAgentServer() {
        // Stops and drops the server, then clears everything derived from it, including the agent
        // selection, so later commands fall back to the X-Plane client.
        bridgeServer?.stop()
        bridgeServer = null
        _bridgeAgents.value = emptyMap()
        _bridgeAircraft.value = emptyMap()
        selectedAgentId = null
        _status.value = Status.DISCONNECTED
    }

    // ── 网络模拟源 ──

    /** 启动 FlightMap（网络模拟飞行员） */
    fun startFlightMap() {
        // Repeated starts do nothing, so a changed flightmap_url is read only after stopFlightMap
        // and a new start.
        if (flightMapProvider != null) return
        val provider = FlightMapProvider(scope)
        prefs.getString("flightmap_url", null)?.let { provider.baseUrl = it }
        // Each update replaces the whole pilot list.
        provider.onPilotsUpdated = { pilots -> _networkPilots.value = pilots }
        provider.start(5)
        flightMapProvider = provider
    }

    /** 停止网络模拟流 */
    fun stopFlightMap() {
        flightMapProvider?.stop()
        flightMapProvider = null
        // Clearing the list stops the UI from showing pilots from the stopped provider.
        _networkPilots.value = emptyList()
    }

    /** 启动 ADS-B 实时飞机数据 */
    fun startAdsb() {
        // Same guard as startFlightMap: a running provider is kept, and its stored URLs and
        // credentials are not reread.
        if (adsbProvider != null) return
        val provider = AdsbProvider(scope)
        prefs.getString("adsb_url", null)?.let { provider.baseUrl = it }
        prefs.getString("adsb_token_url", null)?.let { provider.tokenUrl = it }
        // With "" as the default, a missing key gives an empty string, which the non-null
        // assertion accepts.
        provider.clientId = prefs.getString("adsb_client_id", "")!!
        provider.clientSecret = prefs.getString("adsb_client_secret", "")!!
        // Uses the last viewport stored by updateAdsbViewport, in the order latMin, latMax,
        // lonMin, lonMax. Before any update all four bounds are 0.0.
        provider.latMin = adsbBox[0]; provider.latMax = adsbBox[1]; provider.lonMin = adsbBox[2]; provider.lonMax = adsbBox[3]
        provider.onAircraftUpdated = { ac -> _adsbAircraft.value = ac }
        provider.start(30)
        adsbProvider = provider
    }

    /** 停止 ADS-B */
    fun stopAdsb() {
        adsbProvider?.stop()
        adsbProvider = null
        _adsbAircraft.value = emptyList()
    }

    /** 最近的视口，ADS-B 启动时带入 */
    private var adsbBox = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

    /** 更新 ADS-B 视口 */
    fun updateAdsbViewport(latMin: Double, latMax: Double, lonMin: Double, lonMax: Double) {
        // Stores the box for a later startAdsb and applies it at once to a running provider; with
        // no provider, only the stored box changes.
        adsbBox = doubleArrayOf(latMin, latMax, lonMin, lonMax)
        adsbProvider?.latMin = latMin
        adsbProvider?.latMax = latMax
        adsbProvider?.lonMin = lonMin
        adsbProvider?.lonMax = lonMax
    }

    /** 设置 ADS-B 凭证 */
    fun setAdsbCredentials(clientId: String, clientSecret: String) {
        // Only a running provider gets these values. They are not written to preferences, so the
        // next startAdsb again reads the stored adsb_client_id and adsb_client_secret.
        adsbProvider?.clientId = clientId
        adsbProvider?.clientSecret = clientSecret
    }

    /** 向指定 Agent 发送命令 */
    fun sendAgentCommand(agentId: String, action: String, params: Map<String, Any> = emptyMap()) {
        // Does nothing when no bridge server is running, like the flight plan and voice senders
        // below.
        bridgeServer?.sendCommand(agentId, action, params)
    }

    /** 向指定 Agent 下发航路 */
    fun sendAgentFlightPlan(agentId: String, waypoints: List<Map<String, Any>>) {
        android.util.Log.i("SimConn", "sendAgentFlightPlan agentId=$agentId wps=${waypoints.size} bridgeServer=${bridgeServer != null}")
        bridgeServer?.sendFlightPlan(agentId, waypoints)
    }

    /** 向指定 Agent 发送 base64 编码的语音数据 */
    fun sendAgentVoiceData(agentId: String, audioBase64: String) {
        bridgeServer?.sendVoiceData(agentId, audioBase64)
    }

    /** 监听 Agent 回传的语音，回调参数为解码后的音频字节 */
    fun onAgentVoiceData(callback: (ByteArray) -> Unit) {
        // The bridge server is read when the coroutine starts; if none is running, nothing is
        // collected and the coroutine ends. Each call adds another collector.
        scope.launch {
            bridgeServer?.messages?.collect { (type, payload) ->
                if (type == "voice_data") {
                    val audioB64 = payload["audio"] as? String
                    if (audioB64 != null) {
                        callback(VoiceEngine.decodeBase64(audioB64))
                    }
                }
            }
        }
    }

    /**
     * Also true in agent mode, because startAgentServer sets CONNECTED.
     */
    val isConnected: Boolean get() = _status.value == Status.CONNECTED

    fun connect(settings: ConnectionSettings) {
        // CONNECTING is set right away on the calling thread, before the IO work starts.
        _status.value = Status.CONNECTING
        // Stored before the sync so that the online navigation source matches the new simulator
        // type.
        lastSettings = settings
        syncOnlineNavState()   // 同步导航数据源

        scope.launch(Dispatchers.IO) {
            // Only XPlane has a connect path. MSFS, P3D and any other type end in ERROR, even
            // though syncOnlineNavState already mapped them to their own sources.
            when (settings.simulatorType) {
                "XPlane" -> connectXPlane(settings)
                else -> _status.value = Status.ERROR
            }
        }
    }

    // Synchronized: a second connect() waits here, so its disconnect() closes the first client.
    @Synchronized
    private fun connectXPlane(settings: ConnectionSettings) {
        try {
            Log.i("WeDeck", "Connecting X-Plane ${settings.host}:${settings.port}")
            // This also stops any agent server and clears the agent selection. It sets
            // DISCONNECTED between CONNECTING and the final result.
            disconnect()
            val client = XPlaneClient(settings.host, settings.port, XPlaneConstants.DEFAULT_FREQ)
            val result = client.connect()
            Log.i("WeDeck", "XPlaneClient.connect() = $result")
            // On a false result xplaneClient stays null and the status becomes ERROR.
            if (result) {
                xplaneClient = client
                _status.value = Status.CONNECTED
                // 将 xplaneClient 的 aircraftData 桥接到 UI-friendly AircraftInfo
                scope.launch {
                    // Runs on the Main scope. Each field shows "---" unless the value is positive;
                    // vertical speed only needs to be non-zero. toInt truncates toward zero, so an
                    // altitude of 3500.8 gives "3500 ft", a vertical speed of -512.9 gives "-512
                    // fpm", and a heading of exactly 0 shows "---". lastUpdate switches to "实时"
                    // once the latitude is non-zero.
                    client.aircraftData.collect { data ->
                        // 更新原始数据
                        _aircraftData.value = data
                        // 更新格式化的 AircraftInfo
                        _aircraftInfo.value = AircraftInfo(
                            lat = data.lat,
                            lon = data.lon,
                            alt = if (data.altIndicated > 0) "${data.altIndicated.toInt()} ft" else "---",
                            heading = if (data.headingMag > 0) "${data.headingMag.toInt()}°" else "---",
                            speed = if (data.ias > 0) "${data.ias.toInt()} kts" else "---",
                            vs = if (data.verticalSpeed != 0.0)
                                "${data.verticalSpeed.toInt()} fpm" else "---",
                            onGround = data.onGround,
                            lastUpdate = if (data.lat != 0.0) "实时" else "等待数据...",
                        )
                    }
                }
            } else {
                Log.e("WeDeck", "XPlaneClient connect failed")
                _status.value = Status.ERROR
            }
        } catch (e: Exception) {
            // Any exception from creating or connecting the client is logged and turned into ERROR
            // rather than escaping the IO coroutine.
            Log.e("WeDeck", "connectXPlane error: ${e.message}")
            _status.value = Status.ERROR
        }
    }

    /** APP 切换前台时调用，重连断开的模拟器连接 */
    fun onForeground() {
        // Nothing happens before the first connect() call has stored settings.
        val settings = lastSettings ?: return
        // CONNECTED with no client and no agent server means the client was dropped, so it
        // reconnects. ERROR is retried as well. DISCONNECTED and agent mode are left alone.
        if (_status.value == Status.CONNECTED && xplaneClient == null && bridgeServer == null) {
            Log.i("WeDeck", "onForeground: client lost, reconnecting ${settings.host}:${settings.port}")
            connect(settings)
        } else if (_status.value == Status.ERROR) {
            Log.i("WeDeck", "onForeground: was in ERROR state, retrying")
            connect(settings)
        }
    }

    /** 发送命令给模拟器 */
    fun sendCommand(name: String) {
        // A selected agent takes priority. With neither an agent selection nor a client, the
        // command is dropped; setDref and setPosition route the same way.
        val agentId = selectedAgentId
        if (agentId != null) {
            sendAgentCommand(agentId, "sim_command", mapOf("command" to name))
        } else {
            xplaneClient?.sendCommand(name)
        }
    }

    /** 设置数据引用值 */
    fun setDref(name: String, value: Float) {
        val agentId = selectedAgentId
        if (agentId != null) {
            // The Float is widened to Double for the agent payload.
            sendAgentCommand(agentId, "set_dref", mapOf("name" to name, "value" to value.toDouble()))
        } else {
            xplaneClient?.setDref(name, value)
        }
    }

    /** 设置模拟器位置 */
    fun setPosition(lat: Double, lon: Double, altM: Double, heading: Double, onGround: Boolean, airspeed: Double = 0.0) {
        val agentId = selectedAgentId
        if (agentId != null) {
            // The agent path converts metres to feet, so altM 1000 gives 3280.84, and it leaves
            // out onGround and airspeed. The direct client gets metres and all arguments.
            sendAgentCommand(agentId, "reposition", mapOf("lat" to lat, "lon" to lon, "alt" to altM * 3.28084, "hdg" to heading))
        } else {
            xplaneClient?.setPosition(lat, lon, altM, heading, onGround, airspeed)
        }
    }

    fun disconnect() {
        // Closes both kinds of connection. aircraftData keeps its last sample, while aircraftInfo
        // goes back to its defaults.
        xplaneClient?.disconnect()
        xplaneClient = null
        bridgeServer?.stop()
        bridgeServer = null
        _bridgeAgents.value = emptyMap()
        _bridgeAircraft.value = emptyMap()
        selectedAgentId = null
        _status.value = Status.DISCONNECTED
        _aircraftInfo.value = AircraftInfo()
    }

    // ── 连接历史持久化 ──
    companion object {
        private const val PREFS_NAME = "wedeck_connections"
        private const val KEY_LAST = "last_connection"
        private const val KEY_HISTORY = "connection_history"
        /**
         * With 10 entries stored, saving a new target makes 11 and the oldest is dropped.
         */
        private const val MAX_HISTORY = 10

        fun saveConnection(context: Context, settings: ConnectionSettings) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The last connection and the history are written in two separate apply() edits.
            prefs.edit().putString(KEY_LAST, connectionSettingsToJson(settings)).apply()

            // 加入历史
            val history = loadHistory(context).toMutableList()
            // Entries match by simulator type, host and port only. Saving a known target again
            // moves it to the front with its new other settings, and the size stays the same.
            history.removeIf {
                it.simulatorType == settings.simulatorType &&
                    it.host == settings.host && it.port == settings.port
            }
            history.add(0, settings)
            // The list holds at most 10 before the insert, so removing one entry is enough.
            if (history.size > MAX_HISTORY) history.removeAt(history.lastIndex)
            val arr = JSONArray()
            history.forEach { arr.put(connectionSettingsToJson(it)) }
            prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
        }

        fun loadLast(context: Context): ConnectionSettings? {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST, null) ?: return null
            // Returns null when no connection has been saved yet.
            return connectionSettingsFromJson(json)
        }

        fun loadHistory(context: Context): List<ConnectionSettings> {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_HISTORY, null) ?: return emptyList()
            // A malformed stored string makes the JSONArray constructor throw. Entries whose
            // conversion returns null are dropped by mapNotNull.
            val arr = JSONArray(json)
            return (0 until arr.length()).mapNotNull { connectionSettingsFromJson(arr.getString(it)) }
        }
    }
}
