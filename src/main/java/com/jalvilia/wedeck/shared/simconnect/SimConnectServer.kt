/*
 * Describes where a SimConnect server listens: host, port, protocol and display name. Four
 * localhost presets are kept in a preference-ordered list, which connect uses as its default.
 */
package com.jalvilia.wedeck.shared.simconnect

/**
 * Where to find the SimConnect server.
 */
data class SimConnectServer(
    val host: String, // "localhost" or IP
    val port: Int,
    val protocol: Protocol,
    val displayName: String,
) {
    companion object {
        val MSFS = SimConnectServer(
            host = "localhost",
            port = SimConnectConstants.DefaultPort.MSFS,
            protocol = Protocol.KittyHawk,
            displayName = "MSFS 2020",
        )

        /**
         * Shares host and port with MSFS and differs only in protocol and name. Because MSFS is
         * earlier in ALL, it is tried first on that port.
         */
        val MSFS2024 = SimConnectServer(
            host = "localhost",
            port = SimConnectConstants.DefaultPort.MSFS,
            protocol = Protocol.SunRise,
            displayName = "MSFS 2024",
        )

        /**
         * Uses the same protocol as FSX but a different default port.
         */
        val P3D = SimConnectServer(
            host = "localhost",
            port = SimConnectConstants.DefaultPort.P3D,
            protocol = Protocol.FSX_SP2,
            displayName = "Prepar3D",
        )

        val FSX = SimConnectServer(
            host = "localhost",
            port = SimConnectConstants.DefaultPort.FSX,
            protocol = Protocol.FSX_SP2,
            displayName = "FSX",
        )

        /** All known servers, in order of preference */
        val ALL = listOf(MSFS, MSFS2024, P3D, FSX)
    }
}
