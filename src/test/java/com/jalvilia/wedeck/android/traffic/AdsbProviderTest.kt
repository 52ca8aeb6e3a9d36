/*
 * Runs AdsbProvider against TestPeer. It checks how position rows are parsed, when requests go
 * out, and how a client-credentials token is fetched, retried and renewed. Each provider gets a
 * bounding box and credentials and polls every second. Every list it reports through
 * onAircraftUpdated is collected, and the peer's log shows exactly what went over the wire.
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
class AdsbProviderTest {
    /**
     * SupervisorJob stops a failing child from cancelling the other providers in the same scope.
     * tearDown cancels the scope, which ends every polling loop.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Copy-on-write, so callbacks can append while the test thread reads.
     */
    private val got = CopyOnWriteArrayList<List<AdsbAircraft>>()
    @After fun tearDown() = scope.cancel()

    /**
     * Credentials default to empty, so unless a test passes both, requests are expected to go out
     * without a token.
     */
    private fun provider(peer: TestPeer, id: String = "", secret: String = "") = AdsbProvider(scope).apply {
        baseUrl = peer.url; tokenUrl = "${peer.url}/token"; clientId = id; clientSecret = secret
        latMin = 39.5; latMax = 40.6; lonMin = 116.0; lonMax = 117.2
        onAircraftUpdated = { got.add(it) }
    }

    @Test fun parsesNullsAndMissingFieldsAndKeepsListWhenStatesIsNull() {
        val bodies = listOf(
            """{"time":1,"states":[["780a3b","CCA1831 ","China",1,1,116.59,40.07,3000.5,false,133.7,34.2,-5.1,null,3030,"4721",false,0],
              ["7806f1","CHH7172","China",null,1,null,null,null,true,null,null,null],["78044e"],
              ["7806f2",null,"China",null,1,null,null,null,false,null,null,null,null,null,null]]}""",
            """{"time":2,"states":null}""", """{"time":3,"states":[]}""")
        // The peer logs a request before answering, so requests.size - 1 is the index of the
        // current one. The first poll gets bodies[0] and the third gets bodies[2].
        TestPeer { 200 to bodies[requests.size - 1] }.use { peer ->
            provider(peer).start(1)
            // Three polls give only two updates. The second body, with null states, produces no
            // callback, so the earlier list stands. The third body, an empty array, produces an
            // empty list.
            waitFor { got.size == 2 }
            assertEquals(3, peer.requests.size)
            // Rows are read by position, with longitude before latitude (116.59, then 40.07), and
            // the callsign is trimmed. Rows that are cut short or full of nulls still give an
            // aircraft, with defaults for the rest.
            assertEquals(listOf(
                AdsbAircraft("780a3b", "CCA1831", "China", 40.07, 116.59, 3000.5, false, 133.7, 34.2, -5.1, "4721", true),
                AdsbAircraft("7806f1", "CHH7172", "China", onGround = true),
                AdsbAircraft("78044e"),
                AdsbAircraft("7806f2", "", "China")), got[0]) // null callsign and squawk: empty, not "null"
            assertEquals(emptyList<AdsbAircraft>(), got[1])
        }
    }

    /**
     * A box with all four bounds at zero is expected to send no request at all.
     */
    @Test fun allZeroBoxSendsNothingAndOneCredentialStaysAnonymous() = TestPeer { 200 to """{"states":[]}""" }.use { peer ->
        val p = provider(peer, id = "only-id").apply { latMin = 0.0; latMax = 0.0; lonMin = 0.0; lonMax = 0.0 }
        p.start(1)
        Thread.sleep(400)
        assertEquals(0, peer.requests.size)
        // Sets a real box while polling is running. The next poll uses it, so the bounds are read
        // on each poll.
        p.latMin = 39.5; p.latMax = 40.6; p.lonMin = 116.0; p.lonMax = 117.2
        waitFor { got.isNotEmpty() }
        // An id without a secret gets no token request. The log shows no Authorization header and
        // no body. The bounds are printed as Double.toString gives them, such as 116.0.
        assertEquals(listOf("GET /api/states/all?lamin=39.5&lamax=40.6&lomin=116.0&lomax=117.2||"), peer.requests)
    }

    @Test fun tokenIsFetchedRetriedAfterFailureAndRefreshedOnExpiry() {
        // peer a: token valid 1800 s; b: 30 s, i.e. already due at the next poll; c: first token call refused
        fun tokenPeer(expiresIn: Int, refuseFirst: Boolean) = TestPeer { req ->
            val n = requests.count { it.startsWith("POST") }
            when {
                // Any request other than the token call gets an empty states list.
                !req.startsWith("POST /token") -> 200 to """{"states":[]}"""
                // n counts POSTs including the current one, because the log is written first. The
                // first token call therefore has n = 1, and the tokens issued are t1, t2 and so
                // on.
                refuseFirst && n == 1 -> 401 to """{"error":"invalid_client"}"""
                else -> 200 to """{"access_token":"t$n","expires_in":$expiresIn}"""
            }
        }
        val peers = listOf(tokenPeer(1800, false), tokenPeer(30, false), tokenPeer(1800, true))
        // The credentials contain a space and an ampersand to test form encoding: they must arrive
        // as + and %26.
        peers.forEach { provider(it, "id one", "s&x").start(1) }
        // Peers are closed once each has seen two GETs, so the logs stop growing; take then checks
        // only the first few entries.
        waitFor { peers.all { p -> p.requests.count { it.startsWith("GET") } >= 2 } }
        peers.forEach { it.close() }
        val form = "POST /token||grant_type=client_credentials&client_id=id+one&client_secret=s%26x"
        val get = "GET /api/states/all?lamin=39.5&lamax=40.6&lomin=116.0&lomax=117.2"
        assertEquals(listOf(form, "$get|Bearer t1|", "$get|Bearer t1|"), peers[0].requests.take(3))
        // The 30 s token is fetched again before the second GET, which then carries t2.
        assertEquals(listOf(form, "$get|Bearer t1|", form, "$get|Bearer t2|"), peers[1].requests.take(4))
        // The refused token call leaves the first GET anonymous. The next poll tries again and, as
        // the second POST, receives t2.
        assertEquals(listOf(form, "$get||", form, "$get|Bearer t2|"), peers[2].requests.take(4))
    }
}
