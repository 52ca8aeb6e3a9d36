/*
 * Runs FlightMapProvider against TestPeer. The first test checks how a pilot list becomes
 * NetworkPilot values when its fields mix strings and numbers and include nulls or are missing.
 * The second checks that failed or unreadable polls neither emit a list nor end the polling loop.
 */
package com.jalvilia.wedeck.android.traffic

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlightMapProviderTest {
    private val scope = CoroutineScope(SupervisorJob())
    private val got = CopyOnWriteArrayList<List<NetworkPilot>>()
    @After fun tearDown() = scope.cancel()

    private fun provider(peer: TestPeer) =
        FlightMapProvider(scope).apply { baseUrl = peer.url; onPilotsUpdated = { got.add(it) } }

    /**
     * LAT given as a string and LNG given as a number both parse, Online 0 becomes false and FPlan
     * is trimmed. Entries with an empty or absent Callsign are dropped. Unreadable values such as
     * Altitude n/a fall back to defaults, while HDG written as the text 90 still gives 90.0.
     */
    @Test fun parsesMissingAndNullFieldsAndDropsEmptyCallsigns() = TestPeer {
        200 to """[{"Callsign":"CCA1501","LAT":"40.07","LNG":116.59,"Altitude":"3000","HDG":139,"Speed":"280",
            "Squawk":"4301","VSpeed":-800,"Model":"B738","AirportD":"ZBAA","AirportA":"ZSSS","AirportDName":"北京首都",
            "FPlan":" ELKUR W45 ","Duration":12,"Online":0},
          {"Callsign":"","LAT":"39.9","LNG":"116.4"}, {"LAT":"39.9","LNG":"116.4"},
          {"Callsign":"HXA7","LAT":null,"Altitude":"n/a","HDG":"90","Squawk":null}]"""
    }.use { peer ->
        provider(peer).start(60)
        waitFor { got.isNotEmpty() }
        // The list is fetched with a GET to /airline_list that has no Authorization header and no
        // body.
        assertEquals("GET /airline_list||", peer.requests[0])
        assertEquals(listOf(
            NetworkPilot("CCA1501", 40.07, 116.59, 3000.0, 139.0, 280.0, 4301, -800, "B738", "ZBAA", "ZSSS",
                "北京首都", "", "ELKUR W45", 12, false),
            NetworkPilot(callsign = "HXA7", heading = 90.0)), got[0])
    }

    @Test fun failedPollsKeepTheListAndTheLoop() {
        // A 503 and an HTML page sit between the two good bodies, and are served by request index.
        val bodies = listOf(200 to """[{"Callsign":"A1"}]""", 503 to "busy", 200 to "<html>", 200 to """[{"Callsign":"B2"}]""")
        TestPeer { bodies[requests.size - 1] }.use { peer ->
            val p = provider(peer)
            p.start(1)
            // Four requests give two updates: the bad polls call nothing. Afterwards pilots still
            // holds the last good list.
            waitFor { got.size == 2 }
            assertEquals(4, peer.requests.size)
            assertEquals(listOf("A1", "B2"), got.map { it.single().callsign })
            assertEquals("B2", p.pilots.single().callsign)
        }
    }
}
