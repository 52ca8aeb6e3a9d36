package com.jalvilia.wedeck.shared.simconnect

/**
 * Raw SimConnect message from the simulator.
 */
data class SimConnectMessage(
    val protocolVersion: Int,
    val packetTypeId: Int,
    val sendId: Int,
    val data: ByteArray,
)
