/*
 * Checks the network-pilot feed through SimulatorConnection. The feed URL comes from shared
 * preferences. startFlightMap fills networkPilots from the peer's answer, with the empty-callsign
 * entry dropped, and stopFlightMap empties it again.
 */
package com.jalvilia.wedeck.android.traffic

import com.jalvilia.wedeck.android.SimulatorConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The network-pilot feed as the app starts it: SimulatorConnection -> FlightMapProvider -> StateFlow. */
@RunWith(RobolectricTestRunner::class)
class TrafficFeedTest {
    @Test fun startFlightMapFillsNetworkPilotsAndStopClearsThem() = TestPeer {
        200 to """[{"Callsign":"CCA1501","LAT":"40.07","LNG":"116.59"},{"Callsign":""}]"""
    }.use { peer ->
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the URL is stored before the connection is created.
        app.getSharedPreferences("wedeck_nav", 0).edit().putString("flightmap_url", peer.url).commit()
        run {
            val conn = SimulatorConnection(app)
            conn.startFlightMap()
            waitFor { conn.networkPilots.value.isNotEmpty() }
            assertEquals(listOf(NetworkPilot("CCA1501", 40.07, 116.59)), conn.networkPilots.value)
            conn.stopFlightMap()
            // Checked right after stopFlightMap, without waiting, so the list must be cleared
            // within that call.
            assertEquals(emptyList<NetworkPilot>(), conn.networkPilots.value)
        }
    }
}
