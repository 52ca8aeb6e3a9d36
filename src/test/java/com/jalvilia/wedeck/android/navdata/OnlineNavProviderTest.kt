/*
 * Runs OnlineNavProvider against a JDK HttpServer on a free local port. Its routes map paths to
 * canned JSON, and its handler logs each request's method, URI, Authorization header and body.
 * Each test sets routes, calls a provider method, and pumps the main looper through await until a
 * callback, flow or request count shows the result, because results are delivered on Main. start
 * installs the token routes and points the provider at the server before every test, and stop
 * cancels the shared scope and the server.
 */
package com.jalvilia.wedeck.android.navdata

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** OnlineNavProvider against an in-test navdata server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OnlineNavProviderTest {
    /**
     * One logged request; auth is null when no Authorization header was sent.
     */
    data class Req(val method: String, val uri: String, val auth: String?, val body: String)

    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Req>())
    /** path -> (status, body) */
    private val routes = mutableMapOf<String, () -> Pair<Int, String>>()
    /**
     * Shared by both token routes, so tokens are numbered t1, t2 and so on across trial and
     * session calls within one test.
     */
    private var tokenSeq = 0
    /**
     * Read each time a token is issued, so a test can change it between requests.
     */
    private var expiresIn = 3600
    private lateinit var server: HttpServer
    /**
     * The provider and any second provider in a test share this scope, which stop cancels.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val nav = OnlineNavProvider(scope)

    @Before fun start() {
        // Every token response carries the current expiresIn.
        val token = { 200 to """{"session_token":"t${++tokenSeq}","expires_in":$expiresIn}""" }
        routes["/api/v1/auth/trial"] = token
        routes["/api/v1/auth/session"] = token
        // Port 0 lets the system pick a free port, which is read back below for baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.add(Req(ex.requestMethod, ex.requestURI.toString(), ex.requestHeaders.getFirst("Authorization"), body))
            // Routes are looked up by path without the query; a missing route gets 404 with an
            // empty object.
            val (code, out) = routes[ex.requestURI.path]?.invoke() ?: (404 to "{}")
            val bytes = out.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        nav.baseUrl = "http://127.0.0.1:${server.address.port}"
        nav.machineId = "m1"
        nav.enabled = true
    }

    /**
     * Cancelling the scope stops pending provider work before the server goes away.
     */
    @After fun stop() { scope.cancel(); server.stop(0) }

    /** Runs main-looper tasks until [done] holds (the provider's work runs on IO, its results on Main). */
    private fun await(done: () -> Boolean) {
        // Fails after 5 s. Each round sleeps 10 ms so the server and IO threads can progress, then
        // runs the queued main-looper tasks.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Request paths without their query, in send order.
     */
    private fun paths() = requests.map { it.uri.substringBefore('?') }

    @Test fun tokenIsReusedUntilItExpires() {
        // Worked: the first call sends the trial token request and the runway query, 2 requests;
        // the second sends only the query, 3 in all.
        nav.fetchRunways("ZBAA"); await { requests.size == 2 }
        nav.fetchRunways("ZBAA"); await { requests.size == 3 }
        assertEquals(listOf("/api/v1/auth/trial", "/api/v1/wedeck/nav/airport/ZBAA/runways", "/api/v1/wedeck/nav/airport/ZBAA/runways"), paths())
        assertEquals(listOf("Bearer t1", "Bearer t1"), requests.drop(1).map { it.auth })
        assertEquals("connected", nav.status.value)
        // An expiry under a minute is already due, so the next request fetches a new token.
        requests.clear(); expiresIn = 30
        // The fresh provider holds no token, and every token it gets now expires in 30 s.
        val nav2 = OnlineNavProvider(scope).apply { baseUrl = nav.baseUrl; enabled = true }
        nav2.fetchRunways("ZBAA"); await { requests.size == 2 }
        // Worked: nav2 gets t2, and because that token is already due it fetches t3 before its
        // second query. That makes 4 requests, two of them trial calls, with t3 on the last.
        nav2.fetchRunways("ZBAA"); await { requests.size == 4 }
        assertEquals(2, paths().count { it == "/api/v1/auth/trial" })
        assertEquals("Bearer t3", requests.last().auth)
    }

    @Test fun licenceKeyAsksForASessionAndTrialOmitsTheKey() {
        nav.search("ZB"); await { requests.size == 2 }
        assertEquals("/api/v1/auth/trial", paths()[0])
        // Without a licence key the provider uses the trial path and sends no license_key field.
        assertTrue(!JSONObject(requests[0].body).has("license_key"))
        requests.clear()
        // Setting licenseKey switches the token call to the session path, which carries the key,
        // machine id and source.
        val keyed = OnlineNavProvider(scope).apply { baseUrl = nav.baseUrl; licenseKey = "K-1"; machineId = "m1"; source = "msfs2020"; enabled = true }
        keyed.search("ZB"); await { requests.size == 2 }
        assertEquals("/api/v1/auth/session", paths()[0])
        val body = JSONObject(requests[0].body)
        assertEquals("K-1", body.getString("license_key")); assertEquals("m1", body.getString("machine_id")); assertEquals("msfs2020", body.getString("source"))
        // The source also leads the search query string.
        assertTrue(requests[1].uri.contains("source=msfs2020&q=ZB&type=airport&limit=20"))
    }

    @Test fun failedTokenRequestSetsErrorStatusAndQueryGoesOutWithoutToken() {
        // The trial token call now fails with 503.
        routes["/api/v1/auth/trial"] = { 503 to "down" }
        nav.fetchRunways("ZBAA"); await { requests.size == 2 }
        assertEquals("error", nav.status.value)
        // The runway query still goes out, with no Authorization header, and the status reads
        // error.
        assertNull(requests[1].auth)
    }

    @Test fun bboxFillsTheFlowsAndTheCount() {
        routes["/api/v1/wedeck/nav/query"] = { 200 to """{
            "airports":[{"icao":"ZBAA","name":"CAPITAL","lat":40.08,"lon":116.58,"elevation":116,"has_tower":1,"runway_count":3}],
            "navaids":[{"ident":"PEK","type":"VOR","lat":40.07,"lon":116.61,"freq":11470,"has_dme":1},{"ident":"CD","type":"NDB","lat":39.97,"lon":116.59,"freq":260}],
            "waypoints":[{"ident":"BA611","lat":39.99,"lon":116.58,"airport_ident":null}],
            "airways":[{"name":"A593","from_ident":"VYK","from_lat":39.4,"from_lon":116.6,"to_ident":"ELKUR","to_lat":39.0,"to_lon":116.8}],
            "runways":[{"ident":"36R","lat":40.05,"lon":116.6,"length":12467,"heading":360,"surface":"CONC"}],
            "airspaces":[{"name":"BEIJING CTR","type":"CLASS_C","bottom_alt":0,"top_alt":6000,"boundary":"40.3,116.3;39.8,116.8"}]}""" }
        // The bbox call asks for all six layers at the given corners and zoom.
        nav.requestBbox(39.5, 116.0, 40.5, 117.0, 9)
        await { nav.lastBboxCount.value > 0 }
        // Worked: 1 airport, 2 navaids, 1 waypoint, 1 airway, 1 runway and 1 airspace make 7.
        assertEquals(7, nav.lastBboxCount.value)
        assertTrue(requests.last().uri.endsWith("minLat=39.5&minLon=116.0&maxLat=40.5&maxLon=117.0&zoom=9&layers=airports,navaids,waypoints,airways,airspaces,runways"))
        val ap = nav.airportsInBounds.value.single()
        // has_tower 1 reads as true, and the airport is then also returned by getAirport.
        assertEquals(listOf("ZBAA", true, 3), listOf(ap.icao, ap.hasTower, ap.runwayCount))
        assertEquals(ap, nav.getAirport("ZBAA"))
        assertEquals(listOf(11470.0, 260.0), nav.navaidsInBounds.value.map { it.freq })
        assertTrue(nav.navaidsInBounds.value[0].hasDme)
        // A null airport_ident becomes an empty string.
        assertEquals("", nav.waypointsInBounds.value.single().airportIdent)
        assertEquals("ELKUR", nav.airwaysInBounds.value.single().toIdent)
        // The length key fills lengthFt.
        assertEquals(12467, nav.runwaysInBounds.value.single().lengthFt)
        val asp = nav.airspacesInBounds.value.single()
        assertEquals(listOf(0, 6000, "40.3,116.3;39.8,116.8"), listOf(asp.bottomAlt, asp.topAlt, asp.boundary))
    }

    @Test fun routeJsonBecomesRouteResultWithRoles() {
        routes["/api/v1/wedeck/nav/route"] = { 200 to """{"route":{"origin_lat":40.08,"origin_lon":116.58,"dest_lat":31.14,"dest_lon":121.8,"total_distance_nm":612.5,
            "departure":{"procedure":"VYK1D","legs":[{"fix_ident":"DX","lat":39.62,"lon":116.6,"altitude":5000,"leg_type":"TF"}]},
            "enroute":{"waypoints":[{"ident":"ELKUR","lat":39.05,"lon":116.82,"airway":"A593"}]},
            "arrival":{"procedure":"SASAN1A","legs":[{"fix_ident":"SASAN","lat":31.48,"lon":120.35,"fix_type3":""}]},
            "approach":{"legs":[{"fix_ident":"PD402","fix_type3":"A"},{"fix_ident":"PD403","fix_type3":"F"},{"fix_ident":"RW34L","fix_type3":"M"},{"fix_ident":"PUD","fix_type3":"VH"},{"fix_ident":"X","fix_type3":"I"}]}}}""" }
        var result: OnlineNavProvider.RouteResult? = null
        nav.onRouteReady = { result = it }
        // All seven names are sent in the JSON body under the keys checked below.
        nav.fetchRoute("ZBAA", "ZSPD", "18R", "VYK1D", "34L", "SASAN1A", "I34L")
        await { result != null }
        val sent = JSONObject(requests.last().body)
        assertEquals(listOf("ZBAA", "ZSPD", "18R", "VYK1D", "34L", "SASAN1A", "I34L"),
            listOf("origin", "destination", "origin_runway", "departure_procedure", "dest_runway", "arrival_procedure", "approach_procedure").map { sent.getString(it) })
        val r = result!!
        assertEquals(listOf("ZBAA", "ZSPD", 612.5, 31.14), listOf(r.origin, r.destination, r.totalDistanceNm, r.destLat))
        // A departure leg carries its procedure name in airway and keeps its altitude.
        assertEquals(listOf("DX", "VYK1D", 5000), r.departure.single().let { listOf(it.fixIdent, it.airway, it.altitude) })
        assertEquals("A593", r.enroute.single().airway)
        assertEquals("SASAN1A", r.arrival.single().airway)
        assertEquals(listOf("IAF", "FAF", "MAPt", "HOLD", "IF"), r.approach.map { it.fixRole })
        assertEquals("APPCH", r.approach[0].airway)
    }

    @Test fun routeFailuresReachOnError() {
        val errors = mutableListOf<String>()
        nav.onError = { errors.add(it) }
        routes["/api/v1/wedeck/nav/route"] = { 500 to "boom" }
        // A 500 status yields the first message.
        nav.fetchRoute("ZBAA", "ZSPD"); await { errors.size == 1 }
        // A body that is not JSON throws inside the request; FetchRouteErrorNotifier reports it.
        routes["/api/v1/wedeck/nav/route"] = { 200 to "not json" }
        nav.fetchRoute("ZBAA", "ZSPD"); await { errors.size == 2 }
        // The two kinds of failure give two different messages, in call order.
        assertEquals(listOf("航路规划失败，请稍后重试", "航路规划失败，请检查网络"), errors)
    }

    @Test fun nearestSearchFiltersSortsAndNotifies() {
        routes["/api/v1/wedeck/nav/query"] = { 200 to """{
            "airports":[{"icao":"ZBAA","name":"CAPITAL","lat":40.08,"lon":116.58,"elevation":116},{"icao":"ZSPD","lat":31.14,"lon":121.8}],
            "navaids":[{"ident":"PEK","type":"VOR","lat":40.0,"lon":116.6,"freq":114.7}],
            "waypoints":[{"ident":"NEAR","lat":40.01,"lon":116.5},{"ident":"HALF","lat":40.3,"lon":116.5}]}""" }
        var got: List<NavdataProvider.NearestResult>? = null
        nav.onNearestResults = { got = it }
        // Radius 30 nm and limit 10; the request asks only for airports, navaids and waypoints at
        // zoom 12.
        nav.nearestSearchOnline(40.0, 116.5, 30.0, 10)
        await { got != null }
        assertTrue(requests.last().uri.contains("&zoom=12&layers=airports,navaids,waypoints"))
        // ZSPD lies outside the radius and HALF (18 nm) outside half of it; the rest come nearest first.
        assertEquals(listOf("NEAR", "PEK", "ZBAA"), got!!.map { it.ident })
        // The navaid frequency 114.7 passes through unchanged, and the airport's elevation 116
        // arrives as an integer.
        assertEquals(114.7, got!![1].frequency, 0.0)
        assertEquals(116, got!![2].elevation)
        // Distances are filled in and rise with the list order.
        assertTrue(got!![0].distanceNm < got!![1].distanceNm)
    }

    @Test fun runwaysProceduresAndAirportDetail() {
        // The runways route uses length_ft here, while the details route uses length.
        routes["/api/v1/wedeck/nav/airport/ZBAA/runways"] = { 200 to """{"runways":[{"ident":"36R","length_ft":12467,"heading":359.6}]}""" }
        // Procedures come from a POST to the approaches path.
        routes["/api/v1/wedeck/nav/route/approaches"] = { 200 to """{"approaches":[{"name":"I36R","runway_ident":"36R"}]}""" }
        routes["/api/v1/wedeck/nav/airport/ZBAA/details"] = { 200 to """{"info":{"name":"CAPITAL","lat":40.08,"lon":116.58,"elevation":116,"has_tower":1,"runway_count":3},
            "runways":[{"ident":"36R","length":12467,"width":197,"heading":359.6,"surface":"CONC"}],"frequencies":[{"type":"TWR","frequency":118.5,"name":"TOWER"}],
            "towers":[{"lat":40.07,"lon":116.59,"frequency":118.5}],"taxiway_nodes":[{"node_id":1,"lat":40.06,"lon":116.58,"node_name":"A1"},{"node_id":2,"lat":40.07,"lon":116.58,"node_name":null}],
            "taxiway_edges":[{"from_node_id":1,"to_node_id":2,"taxiway_name":null,"restriction":""}],"parkings":[{"name":"201","lat":40.07,"lon":116.59,"heading":90}]}""" }
        var rwys: List<OnlineNavProvider.RunwayData>? = null
        var procs: Triple<String, String, List<OnlineNavProvider.ProcedureData>>? = null
        var detail: OnlineNavProvider.AirportDetailData? = null
        var info: AirportDetail? = null
        nav.onRunwaysReady = { _, l -> rwys = l }
        nav.onProceduresReady = { i, t, l -> procs = Triple(i, t, l) }
        nav.onAirportDetailReady = { detail = it }
        nav.onAirportInfoReady = { info = it }
        nav.fetchRunways("ZBAA"); nav.fetchProcedures("ZBAA", "APPCH", "36R"); nav.fetchAirportDetail("ZBAA")
        await { rwys != null && procs != null && detail != null && info != null }
        // Worked: the heading 359.6 becomes 359, so it is truncated, not rounded; the missing
        // coordinates and surface become 0.0 and an empty string.
        assertEquals(OnlineNavProvider.RunwayData("36R", 0.0, 0.0, 12467, 359, ""), rwys!!.single())
        // With no source set, the request body carries xplane12 as the source.
        assertEquals("""{"source":"xplane12","icao":"ZBAA","runway":"36R"}""", requests.single { it.uri.endsWith("approaches") }.body)
        assertEquals(Triple("ZBAA", "APPCH", listOf(OnlineNavProvider.ProcedureData("I36R", "APPCH", "36R"))), procs)
        val d = detail!!
        // Null node and taxiway names stay null in the detail data, and the tower keeps its
        // frequency.
        assertEquals(listOf(null, null, 118.5), listOf(d.taxiwayNodes[1].nodeName, d.taxiwayEdges.single().taxiwayName, d.tower!!.frequency))
        // The same details response also yields an AirportDetail with the tower frequency and the
        // frequency list.
        assertEquals(listOf("CAPITAL", true, 118.5, "TWR"), listOf(info!!.name, info!!.hasTower, info!!.towerFreq, info!!.frequencies.single().type))
    }

    @Test fun searchAndQueryAirportOnline() {
        // The search callback takes the airports and navaids arrays, while queryAirportOnline
        // reads the results array.
        routes["/api/v1/wedeck/nav/search"] = { 200 to """{"airports":[{"icao":"ZBAA","name":"CAPITAL","lat":40.08,"lon":116.58}],"navaids":[{"ident":"PEK","name":"CAPITAL","lat":40.07,"lon":116.61}],
            "results":[{"icao":"ZBAD","name":"DAXING","lat":39.5},{"icao":"ZBAA","name":"CAPITAL","lat":40.08,"lon":116.58,"elevation":116}]}""" }
        // The runway path keeps the lower-case ident that the query was given.
        routes["/api/v1/wedeck/nav/airport/zbaa/runways"] = { 200 to """{"runways":[{"ident":"36R","length":12467,"heading":359.6},{"ident":"18L","length_ft":12467}]}""" }
        var found: List<OnlineNavProvider.SearchResult>? = null
        nav.onSearchResults = { found = it }
        nav.search("cap")
        await { found != null }
        // ZBAD appears only in results, so it is not in the search callback's list.
        assertEquals(listOf("ZBAA" to "airport", "PEK" to "navaid"), found!!.map { it.ident to it.type })
        val res = kotlinx.coroutines.runBlocking { nav.queryAirportOnline("zbaa") }!!
        // Worked: the ZBAA entry of results supplies the name, latitude and elevation, and
        // runwayCount 2 is the number of runways fetched.
        assertEquals(listOf("CAPITAL", 40.08, 116, 2), listOf(res.name, res.lat, res.elevation, res.runwayCount))
        // Both length and length_ft fill lengthFt.
        assertEquals(listOf(12467, 12467), res.runways.map { it.lengthFt })
        routes["/api/v1/wedeck/nav/search"] = { 200 to """{"results":[]}""" }
        // An empty results array gives null.
        assertNull(kotlinx.coroutines.runBlocking { nav.queryAirportOnline("XXXX") })
    }

    @Test fun nothingIsSentWhileDisabled() {
        nav.enabled = false
        var cb = 0
        nav.onError = { cb++ }; nav.onRouteReady = { cb++ }; nav.onNearestResults = { cb++ }
        // Every request method is called while the provider is disabled.
        nav.requestBbox(39.0, 116.0, 41.0, 117.0, 8); nav.search("ZBAA"); nav.fetchRunways("ZBAA")
        nav.fetchProcedures("ZBAA", "SID"); nav.fetchAirportDetail("ZBAA"); nav.fetchRoute("ZBAA", "ZSPD")
        nav.nearestSearchOnline(40.0, 116.5, 30.0, 10)
        // Gives any stray work 300 ms and a looper pass before checking that nothing was sent or
        // called back.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, requests.size)
        assertEquals(0, cb)
        // enabledFlow follows the enabled setting.
        assertEquals(false, nav.enabledFlow.value)
    }
}
