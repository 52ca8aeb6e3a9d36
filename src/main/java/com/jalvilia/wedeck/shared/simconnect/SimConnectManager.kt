/*
 * Connects to the first reachable SimConnect server from an ordered list and publishes the
 * connection state, the server's display name and parsed aircraft data as state flows. On success
 * it keeps that attempt's client and transport and launches a coroutine that collects the client's
 * events. It then sends the data definition, subscribes to the two system events and requests the
 * user aircraft's data once per second. The listener turns matching data replies into AircraftData
 * and repeats the data request when the sim starts. disconnect cancels the listener and clears all
 * of this state.
 */
package com.jalvilia.wedeck.shared.simconnect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * High-level facade for SimConnect sim-to-tablet communication.
 *
 * Usage:
 * ```
 * val manager = SimConnectManager(scope)
 * manager.connect(servers = SimConnectServer.ALL)
 * manager.aircraftData.collect { data -> ... }
 * ```
 */
class SimConnectManager(private val scope: CoroutineScope) {

    /**
     * The client and transport are stored together only after a successful connect and cleared
     * together in disconnect; both internal methods return early if either is null.
     */
    private var client: SimConnectClient? = null
    private var transport: SimConnectTransport? = null
    /**
     * Set true on a successful connect and false by disconnect or a Quit event.
     */
    private var connected = false

    /**
     * Holds the latest parsed snapshot. It is null before the first parse and after disconnect,
     * and a failed parse keeps the previous value.
     */
    private val _aircraftData = MutableStateFlow<AircraftData?>(null)
    val aircraftData: StateFlow<AircraftData?> = _aircraftData.asStateFlow()

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Set to the accepted server's displayName; disconnect does not reset it.
     */
    private val _simInfo = MutableStateFlow("")
    val simInfo: StateFlow<String> = _simInfo.asStateFlow()

    private var listenJob: Job? = null

    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, ERROR
    }

    /**
     * Try to connect to a SimConnect server.
     * Tries each server in order, uses the first that succeeds.
     */
    suspend fun connect(servers: List<SimConnectServer> = SimConnectServer.ALL) {
        // Set before any attempt. The call then ends in CONNECTED or ERROR, and an empty list goes
        // straight to ERROR.
        _connectionState.value = ConnectionState.CONNECTING

        for (server in servers) {
            try {
                // Each attempt builds its own client and transport; only the pair whose connect
                // succeeded is stored.
                val simClient = SimConnectClient()
                val tcpTransport = SimConnectTransport(simClient, scope)

                // Both a failed result and a thrown exception move on to the next server in the
                // list.
                val result = tcpTransport.connect(server)
                if (result.isSuccess) {
                    client = simClient
                    transport = tcpTransport
                    connected = true
                    _connectionState.value = ConnectionState.CONNECTED
                    _simInfo.value = server.displayName

                    // Start listening for events
                    listenJob = scope.launch { listenEvents() }

                    // Register our data definitions
                    registerDataDefinitions()
                    // Returning here skips the ERROR state set after the loop.
                    return
                }
            } catch (e: Exception) {
                // Try next server
            }
        }

        // Reached only when every server failed or threw.
        _connectionState.value = ConnectionState.ERROR
    }

    /**
     * Disconnect from the sim.
     */
    fun disconnect() {
        // Cancelling first stops the collector before the client it reads from is disconnected and
        // nulled.
        listenJob?.cancel()
        listenJob = null
        transport?.disconnect()
        client?.disconnect()
        client = null
        transport = null
        connected = false
        _connectionState.value = ConnectionState.DISCONNECTED
        _aircraftData.value = null
    }

    // region Internal

    private suspend fun registerDataDefinitions() {
        val c = client ?: return
        val t = transport ?: return

        // Define aircraft data variables
        for ((name, units) in AircraftData.DEFINITION_VARIABLES) {
            // One ADD_TO_DATA_DEFINITION packet per entry appends that variable to definition
            // AIRCRAFT_DATA_DEF, in list order.
            t.send(c.buildPacket(SimConnectConstants.PacketType.ADD_TO_DATA_DEFINITION) {
                putUint32(AIRCRAFT_DATA_DEF)
                putString256(name)
                putString256(units)
                // AircraftData.fromBytes reads SIM ON GROUND as int32 and every other value as float64.
                putUint32(if (units == "bool") SimConnectConstants.DataType.INT32 else SimConnectConstants.DataType.FLOAT64)
                putFloat32(0f) // epsilon
                putUint32(SimConnectConstants.UNUSED) // datum id
            })
        }

        // Subscribe to sim start event
        t.send(c.buildPacket(SimConnectConstants.PacketType.SUBSCRIBE_TO_SYSTEM_EVENT) {
            // These ids come back as eventId in Event messages, where listenEvents matches
            // SIM_START_EVENT.
            putUint32(SIM_START_EVENT)
            putString256("SimStart")
        })

        // Subscribe to sim stop event
        t.send(c.buildPacket(SimConnectConstants.PacketType.SUBSCRIBE_TO_SYSTEM_EVENT) {
            putUint32(SIM_STOP_EVENT)
            putString256("SimStop")
        })

        // Request data every second
        t.send(c.buildPacket(SimConnectConstants.PacketType.REQUEST_DATA_ON_SIM_OBJECT) {
            // Request id AIRCRAFT_DATA_REQ is the id that listenEvents filters data replies on;
            // definition id AIRCRAFT_DATA_DEF selects the variables defined above.
            putUint32(AIRCRAFT_DATA_REQ)
            putUint32(AIRCRAFT_DATA_DEF)
            putUint32(SimConnectConstants.OBJECT_ID_USER)
            putUint32(SimConnectConstants.Period.SECOND)
            putUint32(SimConnectConstants.DataRequestFlag.DEFAULT)
            putUint32(0) // duration
            putUint32(0) // interval
            putUint32(0) // limit
        })
    }

    private suspend fun listenEvents() {
        val c = client ?: return

        // Collection runs until listenJob is cancelled.
        c.events.collect { event ->
            when (event) {
                is SimConnectEvent.Open -> {
                    _connectionState.value = ConnectionState.CONNECTED
                }

                is SimConnectEvent.Quit -> {
                    // Quit does not cancel the listener or clear the client and transport;
                    // disconnect still releases them.
                    _connectionState.value = ConnectionState.DISCONNECTED
                    connected = false
                }

                is SimConnectEvent.Exception -> {
                    // Could log or handle specific exceptions
                }

                is SimConnectEvent.SimObjectData -> {
                    // Replies for any other request id are dropped.
                    if (event.requestId == AIRCRAFT_DATA_REQ) {
                        try {
                            _aircraftData.value = AircraftData.fromBytes(event.data)
                        } catch (_: Exception) {
                            // Parse failed, skip this update
                        }
                    }
                }

                is SimConnectEvent.Event -> {
                    // SIM_STOP_EVENT and any other id match no branch, so they are ignored.
                    when (event.eventId) {
                        SIM_START_EVENT -> {
                            // Re-request aircraft data on sim start
                            val c = client ?: return@collect
                            val t = transport ?: return@collect
                            // Sends the same packet as the initial request in
                            // registerDataDefinitions.
                            t.send(c.buildPacket(SimConnectConstants.PacketType.REQUEST_DATA_ON_SIM_OBJECT) {
                                putUint32(AIRCRAFT_DATA_REQ)
                                putUint32(AIRCRAFT_DATA_DEF)
                                putUint32(SimConnectConstants.OBJECT_ID_USER)
                                putUint32(SimConnectConstants.Period.SECOND)
                                putUint32(SimConnectConstants.DataRequestFlag.DEFAULT)
                                putUint32(0)
                                putUint32(0)
                                putUint32(0)
                            })
                        }
                    }
                }

                else -> { /* ignore */ }
            }
        }
    }

    // endregion

    private companion object {
        const val AIRCRAFT_DATA_DEF = 1
        const val AIRCRAFT_DATA_REQ = 100
        const val SIM_START_EVENT = 200
        const val SIM_STOP_EVENT = 201
    }
}
