/*
 * Fetches navigation data from an HTTP JSON service and hands the parsed results to the app:
 * airports, navaids, waypoints, airways, runways, airspaces, procedures, airport layouts and
 * routes. Each public request method returns at once when disabled. Otherwise it launches an IO
 * coroutine that calls ensureToken to reuse or obtain a bearer token, then runs a private fetch
 * method. That method opens a connection, parses the JSON into the nested data classes and
 * publishes on Dispatchers.Main, either through the callback properties or through the
 * bounding-box StateFlows. The token, its expiry, the enabled flag and the airport cache are
 * mutable state shared by those coroutines. queryAirportOnline is the exception: it suspends and
 * returns its result directly.
 */
package com.jalvilia.wedeck.android.navdata

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WeDeck – Online NavDB Provider
 *
 * Queries the online navdata service over HTTP, authenticating with a session
 * token obtained from /api/v1/auth/session (with a license key) or
 * /api/v1/auth/trial (without one).
 *
 * Every request method returns at once and does its work in a coroutine launched in the supplied
 * scope, so cancelling that scope cancels pending requests.
 *
 * Fetches navigation data over HTTP, keeps small caches and republishes bounding-box results
 * through StateFlows.
 */
class OnlineNavProvider(private val scope: CoroutineScope) {

    /**
     * Timeouts in milliseconds used only by fetchRouteApi, where they replace the 15 s set by
     * authorizedConn; ensureToken and queryAirportOnline use 10 s instead.
     */
    companion object {
        private const val CONNECT_TIMEOUT = 30_000
        private const val READ_TIMEOUT = 30_000
    }

    private val TAG = "OnlineNav"
    /**
     * Sent as User-Agent on every request, including the token request.
     */
    private val USER_AGENT = "GarmeTia-Android/1.0"

    // ── State ──
    var baseUrl = "https://flightdata.example"
    /**
     * When non-empty, ensureToken posts to /api/v1/auth/session and includes it as license_key;
     * when empty it posts to /api/v1/auth/trial without it.
     */
    var licenseKey = ""
    /**
     * Sent as machine_id in every token request body, whatever its value.
     */
    var machineId = ""
    /**
     * Bearer token set by ensureToken; while it is empty, requests go out with no Authorization
     * header at all.
     */
    private var accessToken = ""
    /**
     * Stored as server expiry minus 60 s. ensureToken reuses the token only while the clock is
     * before this value, so the starting 0 forces a token request on first use.
     */
    private var tokenExpiresAt = 0L  // epoch ms

    // ── Data ──
    // Cache: keyed by airport ICAO
    private val airports = mutableMapOf<String, AirportData>()
    private val navaids = mutableListOf<NavaidData>()
    /**
     * Both waypoints and airways are cleared and refilled by each successful bbox fetch, so they
     * hold only the latest box; the flows receive copies made with toList().
     */
    private val waypoints = mutableListOf<WaypointData>()
    private val airways = mutableListOf<AirwayData>()
    /**
     * Runway lists keyed by the ICAO string the caller passed, overwritten by each successful
     * fetchRunwaysApi call.
     */
    private val runwaysCache = mutableMapOf<String, List<RunwayData>>()
    /**
     * Keyed as "ICAO:type:runway", e.g. "KABC:STAR:27L", or "KABC:SID:" when no runway was given.
     */
    private val proceduresCache = mutableMapOf<String, List<ProcedureData>>()

    /**
     * All callbacks below are invoked on Dispatchers.Main. Each is optional, and while one is null
     * its result is dropped.
     */
    var onAirportInfoReady: ((AirportDetail) -> Unit)? = null
    var onAirportDetailReady: ((AirportDetailData) -> Unit)? = null
    var onRunwaysReady: ((String, List<RunwayData>) -> Unit)? = null
    /**
     * Receives the ICAO, the type string exactly as passed to fetchProcedures (not uppercased) and
     * the parsed list.
     */
    var onProceduresReady: ((String, String, List<ProcedureData>) -> Unit)? = null
    var onSearchResults: ((List<SearchResult>) -> Unit)? = null
    var onRouteReady: ((RouteResult) -> Unit)? = null

    // Reactive bbox data
    private val _airportsInBounds = MutableStateFlow<List<AirportData>>(emptyList())
    /**
     * Each bbox flow is replaced as a whole by fetchBbox; a failed or non-200 fetch leaves the
     * previous lists in place.
     */
    val airportsInBounds: StateFlow<List<AirportData>> = _airportsInBounds

    private val _navaidsInBounds = MutableStateFlow<List<NavaidData>>(emptyList())
    val navaidsInBounds: StateFlow<List<NavaidData>> = _navaidsInBounds

    /**
     * Only ensureToken writes this: "connecting" before a token request, then "connected" or
     * "error". Nothing here sets it back to "disconnected".
     */
    private val _status = MutableStateFlow("disconnected")
    val status: StateFlow<String> = _status

    private val _waypointsInBounds = MutableStateFlow<List<WaypointData>>(emptyList())
    val waypointsInBounds: StateFlow<List<WaypointData>> = _waypointsInBounds

    private val _airwaysInBounds = MutableStateFlow<List<AirwayData>>(emptyList())
    val airwaysInBounds: StateFlow<List<AirwayData>> = _airwaysInBounds

    private val _runwaysInBounds = MutableStateFlow<List<RunwayData>>(emptyList())
    val runwaysInBounds: StateFlow<List<RunwayData>> = _runwaysInBounds

    private val _airspacesInBounds = MutableStateFlow<List<AirspaceData>>(emptyList())
    val airspacesInBounds: StateFlow<List<AirspaceData>> = _airspacesInBounds

    /** Total item count from the last bbox fetch. */
    private val _lastBboxCount = MutableStateFlow(0)
    /** Total features from last bbox fetch. */
    val lastBboxCount: StateFlow<Int> = _lastBboxCount

    /**
     * nearestSearchOnline does not call this itself; it hands its sorted results to
     * NearestSearchNotifier.
     */
    var onNearestResults: ((List<NavdataProvider.NearestResult>) -> Unit)? = null
    /**
     * Called with a fixed user-facing message when the route API answers with a status other than
     * 200.
     */
    var onError: ((String) -> Unit)? = null

    private val _enabled = MutableStateFlow(false)
    val enabledFlow: StateFlow<Boolean> = _enabled
    /**
     * The setter mirrors every assignment into _enabled so enabledFlow observers see it; every
     * method that launches a request checks this flag first.
     */
    var enabled = false
        set(value) { field = value; _enabled.value = value }

    /** 请求中携带的数据源参数。 */
    var source = "xplane12"

    /**
     * isLoaded and enabledOnline are aliases of enabled. Assigning enabledOnline goes through the
     * enabled setter, so the flow updates too.
     */
    val isLoaded: Boolean get() = enabled

    var enabledOnline: Boolean
        get() = enabled
        set(value) { enabled = value }

    /**
     * Results arrive only through the bbox StateFlows, and any exception, whether from the token,
     * the network or parsing, is only logged. Overlapping calls each launch their own coroutine.
     */
    fun requestBbox(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double, zoom: Int) {
        if (!enabled) return
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchBbox(minLat, minLon, maxLat, maxLon, zoom)
            } catch (e: Exception) {
                Log.w(TAG, "Bbox error: ${e.message}")
            }
        }
    }

    /**
     * The response is split into airport and navaid results whatever type is requested; results go
     * to onSearchResults.
     */
    fun search(query: String, type: String = "airport", limit: Int = 20) {
        if (!enabled) return
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchSearch(query, type, limit)
            } catch (e: Exception) {
                Log.w(TAG, "Search error: ${e.message}")
            }
        }
    }

    /**
     * The result goes to runwaysCache and onRunwaysReady; when disabled, the call logs and returns
     * without a request.
     */
    fun fetchRunways(airportIcao: String) {
        if (!enabled) {
            Log.w(TAG, "fetchRunways skipped: not enabled")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchRunwaysApi(airportIcao)
            } catch (e: Exception) {
                Log.e(TAG, "Runways error: ${e.message}", e)
            }
        }
    }

    /**
     * type selects the endpoint case-insensitively in fetchProceduresApi, and runway is sent only
     * when non-empty.
     */
    fun fetchProcedures(airportIcao: String, type: String, runway: String = "") {
        if (!enabled) return
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchProceduresApi(airportIcao, type, runway)
            } catch (e: Exception) {
                Log.w(TAG, "Procedures error: ${e.message}")
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Airport Detail
    // ═════════════════════════════════════════════════════════════════════════

    fun fetchAirportDetail(icao: String) {
        // One request can produce two callbacks: onAirportDetailReady on any 200 answer, then
        // onAirportInfoReady only when the response also carries an info object.
        if (!enabled) { Log.w(TAG, "fetchDetail $icao: disabled"); return }
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                Log.w(TAG, "fetchDetail $icao: requesting")
                fetchAirportDetailApi(icao)
            } catch (e: Exception) {
                Log.w(TAG, "AirportDetail $icao error: ${e.message}")
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Route (origin + destination)
    // ═════════════════════════════════════════════════════════════════════════

    fun fetchRoute(origin: String, destination: String,
                   originRunway: String = "", departureProc: String = "",
                   destRunway: String = "", arrivalProc: String = "",
                   approachProc: String = "") {
        // Empty strings for the optional arguments mean the matching key is left out of the
        // request body.
        if (!enabled) { Log.w(TAG, "fetchRoute skipped: not enabled"); return }
        Log.i(TAG, "fetchRoute: $origin → $destination, sid=$departureProc star=$arrivalProc")
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchRouteApi(origin, destination, originRunway, departureProc,
                             destRunway, arrivalProc, approachProc)
            } catch (e: Exception) {
                Log.e(TAG, "Route error: ${e.message}")
                // Exceptions, network or JSON, go to FetchRouteErrorNotifier on Main. A non-200
                // answer throws nothing and is reported inside fetchRouteApi through onError, so
                // each failure takes only one of the two paths.
                scope.launch(Dispatchers.Main) { FetchRouteErrorNotifier(this@OnlineNavProvider).invoke() }
            }
        }
    }

    /**
     * Reads the cache filled by fetchBbox and fetchSearch, so it returns null until one of them
     * has returned that ICAO. Keys are stored as the server sent them, which makes the lookup
     * case-sensitive.
     */
    fun getAirport(icao: String): AirportData? = airports[icao]

    /** Query airport online — returns position and runway data, or null when the search finds nothing */
    suspend fun queryAirportOnline(icao: String): OnlineAirportResult? = withContext(Dispatchers.IO) {
        // Runs two GETs in sequence: a search that finds the airport's name and position, then the
        // runways endpoint. Unlike the other requests it ignores enabled, returns its result
        // directly and turns any exception into null.
        try {
            ensureToken()
            val searchUrl = "$baseUrl/api/v1/wedeck/nav/search?source=$source&q=${java.net.URLEncoder.encode(icao, "UTF-8")}&type=airport"
            val conn = (URL(searchUrl).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
                if (accessToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // A non-200 search is read as "{}", which gives an empty results array and therefore
            // the null return below.
            val searchBody = try { if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else "{}" } finally { conn.disconnect() }
            val searchJson = JSONObject(searchBody)
            val results = searchJson.optJSONArray("results") ?: JSONArray()
            var aptName = ""; var lat = 0.0; var lon = 0.0; var elev = 0
            for (i in 0 until results.length()) {
                val ap = results.getJSONObject(i)
                // Matches on icao, falling back to ident, ignoring case; e.g. the query "abcd"
                // matches a result whose icao is "ABCD".
                if (ap.optString("icao", ap.optString("ident","")).equals(icao, ignoreCase = true)) {
                    aptName = ap.optString("name", icao); lat = ap.optDouble("lat", 0.0); lon = ap.optDouble("lon", 0.0)
                    elev = ap.optInt("elevation", 0); break
                }
            }
            // An empty name here means no exact match was found, so the first result is used
            // instead, or null is returned when there are none. A matching entry whose name is an
            // empty string also ends up here and is replaced by the first result.
            if (aptName.isEmpty()) {
                if (results.length() > 0) { val f = results.getJSONObject(0); aptName = f.optString("name", icao); lat = f.optDouble("lat", 0.0); lon = f.optDouble("lon", 0.0); elev = f.optInt("elevation", 0) } else return@withContext null
            }
            val rwUrl = "$baseUrl/api/v1/wedeck/nav/airport/${java.net.URLEncoder.encode(icao, "UTF-8")}/runways?source=$source"
            val rConn = (URL(rwUrl).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
                if (accessToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("User-Agent", USER_AGENT)
            }
            val runways = try {
                val list = mutableListOf<OnlineRunwayInfo>()
                // A non-200 runway answer gives an empty list rather than an exception, so the
                // result still carries the airport position.
                if (rConn.responseCode == 200) {
                    val rBody = rConn.inputStream.bufferedReader().readText()
                    val rJson = JSONObject(rBody)
                    val rwList = rJson.optJSONArray("runways") ?: JSONArray()
                    for (j in 0 until rwList.length()) {
                        val r = rwList.getJSONObject(j)
                        // Length prefers length, then length_ft, then 0, which is the reverse of
                        // the order fetchRunwaysApi uses.
                        list.add(OnlineRunwayInfo(r.optString("ident",""), r.optDouble("lat",0.0), r.optDouble("lon",0.0), r.optDouble("heading",0.0), r.optInt("length",r.optInt("length_ft",0))))
                    }
                }
                list
            } finally { rConn.disconnect() }
            // runwayCount is the size of the parsed list, not a count sent by the server.
            OnlineAirportResult(aptName, lat, lon, elev, runways.size, runways)
        } catch (e: Exception) { Log.e(TAG, "queryAirportOnline error: ${e.message}"); null }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Public async search methods
    // ──────────────────────────────────────────────────────────────────────────

    fun nearestSearchOnline(lat: Double, lon: Double, radiusNm: Double, limit: Int) {
        if (!enabled) return
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                // The query box reaches radiusNm/60 degrees on each side, one degree of latitude
                // being 60 nm; e.g. radius 30 around latitude 45.0 gives minLat 44.5 and maxLat
                // 45.5. Zoom 12 and the three layers are fixed.
                val params = "source=$source&minLat=${lat - radiusNm/60}&minLon=${lon - radiusNm/60}" +
                             "&maxLat=${lat + radiusNm/60}&maxLon=${lon + radiusNm/60}&zoom=12&layers=airports,navaids,waypoints"
                val url = URL("$baseUrl/api/v1/wedeck/nav/query?$params")
                val conn = authorizedConn(url)
                try {
                    if (conn.responseCode == 200) {
                        val json = JSONObject(conn.inputStream.bufferedReader().readText())
                        val results = mutableListOf<NavdataProvider.NearestResult>()
                        // airports
                        val apArr = json.optJSONArray("airports") ?: JSONArray()
                        for (i in 0 until apArr.length()) {
                            val a = apArr.getJSONObject(i)
                            val aLat = a.optDouble("lat", 0.0); val aLon = a.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, aLat, aLon)
                            // The box is larger than the circle, so each item is kept only if its
                            // great-circle distance is within the radius; airports and navaids use
                            // the full radius.
                            if (dist <= radiusNm) results.add(NavdataProvider.NearestResult(a.optString("icao", ""), "AIRPORT", a.optString("name", ""), aLat, aLon, dist, bearingDegOnline(lat, lon, aLat, aLon), a.optInt("elevation", 0)))
                        }
                        // navaids
                        val navArr = json.optJSONArray("navaids") ?: JSONArray()
                        for (i in 0 until navArr.length()) {
                            val n = navArr.getJSONObject(i)
                            val nLat = n.optDouble("lat", 0.0); val nLon = n.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, nLat, nLon)
                            // Navaids use ident as both ident and name, default to type VOR and
                            // carry freq as the frequency.
                            if (dist <= radiusNm) results.add(NavdataProvider.NearestResult(n.optString("ident", ""), n.optString("type", "VOR"), n.optString("ident", ""), nLat, nLon, dist, bearingDegOnline(lat, lon, nLat, nLon), frequency = n.optDouble("freq", 0.0)))
                        }
                        // waypoints
                        val wpArr = json.optJSONArray("waypoints") ?: JSONArray()
                        for (i in 0 until wpArr.length()) {
                            val w = wpArr.getJSONObject(i)
                            val wLat = w.optDouble("lat", 0.0); val wLon = w.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, wLat, wLon)
                            // Waypoints are kept only within half the radius, e.g. 5 nm when
                            // radiusNm is 10.
                            if (dist <= radiusNm / 2) results.add(NavdataProvider.NearestResult(w.optString("ident", ""), "WAYPOINT", w.optString("ident", ""), wLat, wLon, dist, bearingDegOnline(lat, lon, wLat, wLon)))
                        }
                        // Items are ordered by NearestSearchComparator and cut to limit. A non-200
                        // response skips this and produces no result delivery at all.
                        val sorted = results.sortedWith(NearestSearchComparator()).take(limit)
                        scope.launch(Dispatchers.Main) { NearestSearchNotifier(this@OnlineNavProvider, sorted).invoke() }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "NearestSearch error: ${e.message}")
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────────────

    private fun haversineNmOnline(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine distance: a is the squared half-chord, atan2 gives the central angle, and R
        // scales that angle to nautical miles. Identical points give 0.
        val R = 3440.065
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat/2)*sin(dLat/2) + cos(Math.toRadians(lat1))*cos(Math.toRadians(lat2))*sin(dLon/2)*sin(dLon/2)
        return R * 2 * atan2(sqrt(a), sqrt(1-a))
    }

    /**
     * Initial great-circle bearing from point 1 to point 2. atan2 yields -180 to 180, and adding
     * 360 and taking % 360 maps it to 0 up to but not including 360, e.g. -90 becomes 270.
     */
    private fun bearingDegOnline(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2-lon1)
        val y = sin(dLon)*cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1))*sin(Math.toRadians(lat2)) - sin(Math.toRadians(lat1))*cos(Math.toRadians(lat2))*cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private suspend fun ensureToken() {
        // A non-empty token that has not reached tokenExpiresAt is reused, so most calls make no
        // network request here.
        if (accessToken.isNotEmpty() && System.currentTimeMillis() < tokenExpiresAt) return
        _status.value = "connecting"
        // The license key decides both the endpoint and whether license_key goes into the body.
        val endpoint = if (licenseKey.isNotEmpty()) "/api/v1/auth/session" else "/api/v1/auth/trial"
        val url = URL("$baseUrl$endpoint")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 10000; readTimeout = 10000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", USER_AGENT)
        }
        try {
            val body = JSONObject().apply {
                put("source", source); put("machine_id", machineId)
                if (licenseKey.isNotEmpty()) put("license_key", licenseKey)
            }
            conn.outputStream.write(body.toString().toByteArray())
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                // Accepts session_token or token as the token field. A response that has neither
                // sets the token to empty while status still becomes "connected".
                accessToken = json.optString("session_token", json.optString("token", ""))
                // The lifetime is read from expiresIn or expires_in in seconds, defaulting to
                // 3600; with that default the token is reused for 3540 s.
                val expiresIn = json.optLong("expiresIn", json.optLong("expires_in", 3600))
                // Renew a minute before the server-side expiry
                tokenExpiresAt = System.currentTimeMillis() + (expiresIn - 60) * 1000
                _status.value = "connected"
            } else {
                // On a non-200 answer the old token and expiry stay as they were and nothing is
                // thrown, so callers go on with whatever token they already had.
                val err = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP ${conn.responseCode}"
                Log.w(TAG, "Token failed: $err")
                _status.value = "error"
            }
        } finally { conn.disconnect() }
    }

    /**
     * Builds a connection that has not yet connected, using GET by default, 15 s timeouts, the
     * user agent and the bearer header when a token exists. Callers may still change the method
     * and timeouts before the first I/O.
     */
    private fun authorizedConn(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("User-Agent", USER_AGENT)
            if (accessToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $accessToken")
        }

    // ── Network I/O ─────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    private fun fetchBbox(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double, zoom: Int) {
        // Requests all six layers in one query. Airports, navaids, runways and airspaces are built
        // into fresh lists and airports are also cached; waypoints and airways refill the shared
        // lists. All flows and the total count are then set together in one Main coroutine.
        val layers = "airports,navaids,waypoints,airways,airspaces,runways"
        val params = "source=$source&minLat=$minLat&minLon=$minLon&maxLat=$maxLat&maxLon=$maxLon&zoom=$zoom&layers=$layers"
        val url = URL("$baseUrl/api/v1/wedeck/nav/query?$params")
        val conn = authorizedConn(url)
        try {
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())

                // Build local lists, then publish them on the Main thread
                val newAirports = ArrayList<AirportData>()
                json.optJSONArray("airports")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.getJSONObject(i)
                        val ap = AirportData(
                            a.optString("icao"), a.optString("name"),
                            a.optDouble("lat", 0.0), a.optDouble("lon", 0.0),
                            a.optInt("elevation"), a.optString("city"),
                            a.optString("country"),
                            a.optInt("has_tower", 0) != 0,
                            a.optInt("runway_count", 0)
                        )
                        newAirports.add(ap)
                        // The cache write happens on the IO thread, and a later bbox or search
                        // result for the same ICAO overwrites it.
                        airports[ap.icao] = ap
                    }
                }
                val newNavaids = ArrayList<NavaidData>()
                json.optJSONArray("navaids")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val n = arr.getJSONObject(i)
                        newNavaids.add(
                            NavaidData(
                                n.optString("ident"), n.optString("type"),
                                lat = n.optDouble("lat", 0.0), lon = n.optDouble("lon", 0.0),
                                freq = n.optDouble("freq", 0.0), rangeNm = n.optDouble("range_nm", 0.0),
                                hasDme = n.optInt("has_dme", 0) != 0,
                                isVortac = n.optInt("is_vortac", 0) != 0,
                                ilsHeading = n.optDouble("ils_heading", 0.0), ilsWidth = n.optDouble("ils_width", 0.0),
                                ilsHasGs = n.optInt("ils_has_gs", 0) != 0,
                                dmeOnly = n.optInt("dme_only", 0) != 0
                            )
                        )
                    }
                }
                waypoints.clear()
                json.optJSONArray("waypoints")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val w = arr.getJSONObject(i)
                        // An airport_ident of "null" or empty becomes "", since org.json can
                        // return the text "null" for a JSON null value.
                        waypoints.add(WaypointData(w.optString("ident"), w.optDouble("lat", 0.0), w.optDouble("lon", 0.0), w.optString("region"), w.optString("airport_ident", "").let { if (it == "null" || it.isEmpty()) "" else it }))
                    }
                }
                airways.clear()
                json.optJSONArray("airways")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.getJSONObject(i)
                        airways.add(AirwayData(a.optString("name"), a.optString("from_ident"), a.optDouble("from_lat", 0.0), a.optDouble("from_lon", 0.0), a.optString("to_ident"), a.optDouble("to_lat", 0.0), a.optDouble("to_lon", 0.0)))
                    }
                }
                // Parse runways into reactive flow
                val newRunways = ArrayList<RunwayData>()
                json.optJSONArray("runways")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val r = arr.getJSONObject(i)
                        newRunways.add(RunwayData(r.optString("ident"), r.optDouble("lat", 0.0), r.optDouble("lon", 0.0), r.optInt("length"), r.optInt("heading"), r.optString("surface")))
                    }
                }
                // Parse airspaces into reactive flow
                val newAirspaces = ArrayList<AirspaceData>()
                json.optJSONArray("airspaces")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.getJSONObject(i)
                        newAirspaces.add(AirspaceData(a.optString("name"), a.optString("type"), a.optInt("bottom_alt"), a.optInt("top_alt"), a.optString("boundary")))
                    }
                }

                // Flows are set on Main in one batch so collectors see matching lists; waypoints
                // and airways are copied with toList() because the next fetch clears the shared
                // lists.
                scope.launch(Dispatchers.Main) {
                    _airportsInBounds.value = newAirports
                    _navaidsInBounds.value = newNavaids
                    _waypointsInBounds.value = waypoints.toList()
                    _airwaysInBounds.value = airways.toList()
                    _runwaysInBounds.value = newRunways.toList()
                    _airspacesInBounds.value = newAirspaces.toList()
                    // Example: 3 airports, 2 navaids, 10 waypoints, 0 airways, 4 runways and 1
                    // airspace give a count of 20.
                    _lastBboxCount.value = newAirports.size + newNavaids.size + waypoints.size + airways.size + newRunways.size + newAirspaces.size
                }
            } else {
                Log.w(TAG, "Bbox HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Builds SearchResult entries from the airports array first and then the navaids array, and
     * delivers the list through onSearchResults even when it is empty; a non-200 answer delivers
     * nothing.
     */
    @Throws(IOException::class, JSONException::class)
    private fun fetchSearch(query: String, type: String, limit: Int) {
        val params = "source=$source&q=${URLEncoder.encode(query, "UTF-8")}&type=$type&limit=$limit"
        val url = URL("$baseUrl/api/v1/wedeck/nav/search?$params")
        val conn = authorizedConn(url)
        try {
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                val results = ArrayList<SearchResult>()
                json.optJSONArray("airports")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.getJSONObject(i)
                        // The cached entry carries only the five core fields, so a search result
                        // replaces any richer bbox entry for that ICAO with defaults for city,
                        // country, tower and runway count.
                        results.add(SearchResult(a.optString("icao"), a.optString("name"), "airport", a.optDouble("lat", 0.0), a.optDouble("lon", 0.0)))
                        // Also cache the airport, keyed by ICAO
                        airports[a.optString("icao")] = AirportData(a.optString("icao"), a.optString("name"), a.optDouble("lat", 0.0), a.optDouble("lon", 0.0), a.optInt("elevation"))
                    }
                }
                json.optJSONArray("navaids")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val n = arr.getJSONObject(i)
                        results.add(SearchResult(n.optString("ident"), n.optString("name"), "navaid", n.optDouble("lat", 0.0), n.optDouble("lon", 0.0)))
                    }
                }
                scope.launch(Dispatchers.Main) { onSearchResults?.invoke(results) }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Fetches one airport's runways, stores them in runwaysCache and posts them to onRunwaysReady;
     * a non-200 answer is only logged.
     */
    @Throws(IOException::class, JSONException::class)
    private fun fetchRunwaysApi(airportIcao: String) {
        val url = URL("$baseUrl/api/v1/wedeck/nav/airport/$airportIcao/runways?source=$source")
        val conn = authorizedConn(url)
        try {
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                val arr = json.optJSONArray("runways") ?: JSONArray()
                val rwys = ArrayList<RunwayData>()
                for (i in 0 until arr.length()) {
                    // Heading is read as a double and truncated to Int, e.g. 273.9 becomes 273.
                    val r = arr.getJSONObject(i)
                    // Prefer length_ft, fall back to length
                    rwys.add(RunwayData(r.optString("ident"), r.optDouble("lat", 0.0), r.optDouble("lon", 0.0), r.optInt("length_ft", r.optInt("length", 0)), r.optDouble("heading", 0.0).toInt(), r.optString("surface")))
                }
                // The cache and the callback receive the same list instance.
                runwaysCache[airportIcao] = rwys
                Log.i(TAG, "fetchRunways $airportIcao OK: ${rwys.size} runways")
                scope.launch(Dispatchers.Main) { onRunwaysReady?.invoke(airportIcao, rwys) }
            } else {
                Log.w(TAG, "fetchRunways $airportIcao failed: HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }

    // ── 网络调用 ──

    private fun fetchProceduresApi(airportIcao: String, type: String, runway: String) {
        // The endpoint is chosen from the uppercased type; APPROACH and APPCH share one endpoint,
        // and any other value uses the SID endpoint.
        val typeEndpoint = when (type.uppercase()) {
            "SID" -> "route/sids"
            "STAR" -> "route/stars"
            "APPROACH" -> "route/approaches"
            "APPCH" -> "route/approaches"
            else -> "route/sids"
        }
        val url = URL("$baseUrl/api/v1/wedeck/nav/$typeEndpoint")
        val conn = authorizedConn(url)
        // Method, output flag and content type must be set before the body is written, because
        // HttpURLConnection fixes them once it connects.
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")

        try {
            val body = JSONObject().apply {
                put("source", source)
                put("icao", airportIcao)
                if (runway.isNotEmpty()) put("runway", runway)
            }
            conn.outputStream.write(body.toString().toByteArray())

            // A non-200 answer returns with no log and no callback.
            if (conn.responseCode != 200) return

            val resp = conn.inputStream.bufferedReader().readText()
            val respJson = JSONObject(resp)
            // Any type other than SID or STAR reads the "approaches" key.
            val arrKey = when (type.uppercase()) {
                "SID" -> "sids"
                "STAR" -> "stars"
                else -> "approaches"
            }
            // If that key is missing, the whole body is parsed as a bare JSON array. An object
            // body without the key makes JSONArray throw, and fetchProcedures logs the exception.
            val arr = respJson.optJSONArray(arrKey) ?: JSONArray(resp)
            val procs = mutableListOf<ProcedureData>()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                // runway_ident is preferred over runway; the stored type is the caller's string,
                // not the uppercased one.
                procs.add(ProcedureData(p.optString("name", ""), type, p.optString("runway_ident", p.optString("runway", ""))))
            }
            proceduresCache["$airportIcao:$type:$runway"] = procs

            scope.launch(Dispatchers.Main) {
                onProceduresReady?.invoke(airportIcao, type, procs)
            }
        } finally {
            conn.disconnect()
        }
    }

    // ── 机场详情（滑行道+停机位+塔台+基础信息）单次 API ──

    private fun fetchAirportDetailApi(icao: String) {
        // Parses taxiway nodes, edges, parkings and the first tower into AirportDetailData and
        // posts it. Then, if an info object exists, builds AirportDetail from info, runways,
        // frequencies and the same tower array.
        val encoded = java.net.URLEncoder.encode(icao, "UTF-8")
        val url = URL("$baseUrl/api/v1/wedeck/nav/airport/$encoded/details?source=$source")
        val conn = authorizedConn(url)

        try {
            if (conn.responseCode != 200) {
                android.util.Log.w(TAG, "AirportDetail $icao HTTP ${conn.responseCode}")
                return
            }
            val body = conn.inputStream.bufferedReader().readText()
            android.util.Log.w(TAG, "AirportDetail $icao: ${body.length}B")

            val json = JSONObject(body)

            // 滑行道节点
            val nodes = mutableListOf<NavdataProvider.TaxiwayNode>()
            json.optJSONArray("taxiway_nodes")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val n = arr.getJSONObject(i)
                    // A node_name that is JSON null becomes Kotlin null rather than the text
                    // "null".
                    nodes.add(NavdataProvider.TaxiwayNode(
                        n.optInt("node_id", 0), n.optDouble("lat", 0.0), n.optDouble("lon", 0.0),
                        if (n.isNull("node_name")) null else n.optString("node_name", "")))
                }
            }

            // 滑行道边
            val edges = mutableListOf<NavdataProvider.TaxiwayEdge>()
            json.optJSONArray("taxiway_edges")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val e = arr.getJSONObject(i)
                    // Endpoints accept from_node_id/to_node_id or from_node/to_node. The name
                    // comes from taxiway_name, or from name when that is null or absent, and an
                    // empty result becomes null.
                    edges.add(NavdataProvider.TaxiwayEdge(
                        e.optInt("from_node_id", e.optInt("from_node", 0)),
                        e.optInt("to_node_id", e.optInt("to_node", 0)),
                        if (e.isNull("taxiway_name")) e.optString("name", "").takeIf { it.isNotEmpty() }
                        else e.optString("taxiway_name", "").takeIf { it.isNotEmpty() },
                        if (e.isNull("restriction")) null else e.optString("restriction", "")))
                }
            }

            // 停机位
            val parkings = mutableListOf<NavdataProvider.Parking>()
            json.optJSONArray("parkings")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    parkings.add(NavdataProvider.Parking(
                        p.optString("name", ""), p.optDouble("lat", 0.0),
                        p.optDouble("lon", 0.0), p.optDouble("heading", 0.0)))
                }
            }

            // 塔台（有则取第一项，无则 null）
            val twArr = json.optJSONArray("towers") ?: json.optJSONArray("tower") ?: JSONArray()
            // towers is preferred over tower; only the first entry is used and later ones are
            // ignored.
            val tower = if (twArr.length() > 0) {
                val t = twArr.getJSONObject(0)
                NavdataProvider.TowerInfo(t.optDouble("lat", 0.0), t.optDouble("lon", 0.0),
                    t.optDouble("frequency", 0.0))
            } else null

            val detail = AirportDetailData(icao, nodes, edges, parkings, tower)
            android.util.Log.w(TAG, "AirportDetail $icao: nodes=${nodes.size} edges=${edges.size} parkings=${parkings.size} tower=${tower != null}")
            // Scheduled before the info part is parsed, so the layout is posted first and is still
            // delivered if parsing info later throws.
            scope.launch(Dispatchers.Main) { onAirportDetailReady?.invoke(detail) }

            // ── 机场基础信息 + 跑道 + 频率（从同一次 API 解析）──
            val info = json.optJSONObject("info")
            // Without an info object, only the layout callback fires for this response.
            if (info != null) {
                val runways = mutableListOf<RunwayInfo>()
                json.optJSONArray("runways")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val r = arr.getJSONObject(i)
                        runways.add(RunwayInfo(
                            r.optString("ident", ""), r.optInt("length", 0),
                            r.optInt("width", 0), r.optDouble("heading", 0.0),
                            r.optString("surface", "")))
                    }
                }

                val frequencies = mutableListOf<FrequencyInfo>()
                json.optJSONArray("frequencies")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val f = arr.getJSONObject(i)
                        frequencies.add(FrequencyInfo(
                            f.optString("type", ""), f.optDouble("frequency", 0.0),
                            f.optString("name", "")))
                    }
                }

                // 从 towers 取频率（如果有）
                val towerFreq = twArr.let { a ->
                    if (a.length() > 0) a.getJSONObject(0).optDouble("frequency", 0.0) else 0.0
                }

                // towerFreq is 0.0 when the tower array is empty; the name falls back to the
                // requested ICAO.
                val airportInfo = AirportDetail(
                    icao,
                    info.optString("name", icao),
                    info.optDouble("lat", 0.0),
                    info.optDouble("lon", 0.0),
                    info.optInt("elevation", 0),
                    info.optInt("has_tower", 0) != 0,
                    info.optInt("runway_count", 0),
                    runways,
                    frequencies,
                    towerFreq
                )

                scope.launch(Dispatchers.Main) { onAirportInfoReady?.invoke(airportInfo) }
            }
        } finally { conn.disconnect() }
    }

    /**
     * POSTs origin, destination and any non-empty runway or procedure choices. It then parses the
     * route object into departure, enroute, arrival and approach leg lists and posts one
     * RouteResult to onRouteReady.
     */
    private fun fetchRouteApi(origin: String, destination: String, originRunway: String, departureProc: String, destRunway: String, arrivalProc: String, approachProc: String) {
        val url = URL("$baseUrl/api/v1/wedeck/nav/route")
        val conn = authorizedConn(url).apply {
            requestMethod = "POST"
            doOutput = true
            // Replaces the 15 s set by authorizedConn with the companion 30 s values.
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            val body = JSONObject().apply {
                put("source", source)
                put("origin", origin)
                put("destination", destination)
                if (originRunway.isNotEmpty()) put("origin_runway", originRunway)
                if (departureProc.isNotEmpty()) put("departure_procedure", departureProc)
                if (destRunway.isNotEmpty()) put("dest_runway", destRunway)
                if (arrivalProc.isNotEmpty()) put("arrival_procedure", arrivalProc)
                if (approachProc.isNotEmpty()) put("approach_procedure", approachProc)
            }
            conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))

            val respCode = conn.responseCode
            Log.i(TAG, "Route API response: $respCode")

            // The error body is read only for the log; the user gets a fixed message through
            // onError, and no exception reaches fetchRoute.
            if (respCode != 200) {
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "HTTP $respCode"
                Log.e(TAG, "Route API error: $err")
                scope.launch(Dispatchers.Main) {
                    onError?.invoke("航路规划失败，请稍后重试")
                }
                return
            }

            val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val json = JSONObject(resp)
            // A 200 answer without a route object returns with no callback at all.
            val route = json.optJSONObject("route") ?: return

            // Parse enroute waypoints; the airway is carried in the leg's airway field
            val enrObj = route.optJSONObject("enroute") ?: JSONObject()
            // Enroute legs carry only ident, position and airway; altitude, speed, leg type and
            // role stay at their defaults.
            val enrWps = mutableListOf<RouteLeg>()
            val enrArr = enrObj.optJSONArray("waypoints") ?: JSONArray()
            for (i in 0 until enrArr.length()) {
                val w = enrArr.getJSONObject(i)
                enrWps.add(RouteLeg(
                    fixIdent = w.optString("ident", ""), lat = w.optDouble("lat", 0.0), lon = w.optDouble("lon", 0.0),
                    airway = w.optString("airway", ""),
                ))
            }

            // Parse procedure legs
            val dep = parseLegs(route, "departure", "SID")
            // Each section is optional, and a missing one yields an empty list.
            val arr = parseLegs(route, "arrival", "STAR")
            val appr = parseLegs(route, "approach", "APPCH")
            val totalDist = route.optDouble("total_distance_nm", 0.0)
            Log.i(TAG, "Route result: ${dep.size} dep + ${enrWps.size} enr + ${arr.size} arr + ${appr.size} appr = ${dep.size+enrWps.size+arr.size+appr.size} total")

            // origin and destination echo the request strings, while the coordinates come from the
            // response and are 0.0 when absent.
            val result = RouteResult(
                origin = origin, destination = destination,
                originLat = route.optDouble("origin_lat", 0.0), originLon = route.optDouble("origin_lon", 0.0),
                destLat = route.optDouble("dest_lat", 0.0), destLon = route.optDouble("dest_lon", 0.0),
                departure = dep, enroute = enrWps,
                arrival = arr, approach = appr,
                totalDistanceNm = totalDist,
            )
            scope.launch(Dispatchers.Main) {
                onRouteReady?.invoke(result)
            }
        } finally { conn.disconnect() }
    }

    /**
     * Maps section.legs to RouteLeg and stores the section's procedure name, or defaultType such
     * as "SID", in the airway field. The role comes from letters in fix_type3 tested in a fixed
     * order, first hit wins: e.g. "AI" gives IAF rather than IF, and both F and B give FAF. A
     * missing section or legs array gives an empty list.
     */
    private fun parseLegs(route: JSONObject, section: String, defaultType: String): List<RouteLeg> {
        val sec = route.optJSONObject(section) ?: return emptyList()
        return sec.optJSONArray("legs")?.let { arr ->
            (0 until arr.length()).map { i ->
                val l = arr.getJSONObject(i)
                val ft3 = l.optString("fix_type3", "")
                val role = when {
                    'A' in ft3 -> "IAF"
                    'H' in ft3 -> "HOLD"
                    'F' in ft3 -> "FAF"
                    'B' in ft3 -> "FAF"
                    'M' in ft3 -> "MAPt"
                    'I' in ft3 -> "IF"
                    else -> ""
                }
                RouteLeg(
                    fixIdent = l.optString("fix_ident", ""), lat = l.optDouble("lat", 0.0), lon = l.optDouble("lon", 0.0),
                    altitude = l.optInt("altitude", 0), speedLimit = l.optInt("speed_limit", 0),
                    legType = l.optString("leg_type", ""), airway = sec.optString("procedure", defaultType),
                    fixRole = role,
                )
            }
        } ?: emptyList()
    }

    // OnlineNavProvider holds nested data holders for airspace,
    // airways, navaids, airport results, runways and procedures.
    // ---- Public data classes ----

    data class AirportData(
        val icao: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val elevation: Int,
        val city: String = "",
        val country: String = "",
        val hasTower: Boolean = false,
        val runwayCount: Int = 0,
    )

    /**
     * Taxiway layout of one airport from fetchAirportDetailApi; tower is null when the response
     * has no tower entries.
     */
    data class AirportDetailData(
        val icao: String,
        val taxiwayNodes: List<NavdataProvider.TaxiwayNode>,
        val taxiwayEdges: List<NavdataProvider.TaxiwayEdge>,
        val parkings: List<NavdataProvider.Parking>,
        val tower: NavdataProvider.TowerInfo?,
    )

    /**
     * fetchBbox builds these without a name, so name stays ""; the ILS and DME fields are 0 or
     * false unless the server sends them.
     */
    data class NavaidData(
        val ident: String,
        val type: String,
        val name: String = "",
        val lat: Double,
        val lon: Double,
        val freq: Double = 0.0,
        val rangeNm: Double = 0.0,
        val hasDme: Boolean = false,
        val isVortac: Boolean = false,
        val ilsHeading: Double = 0.0,
        val ilsWidth: Double = 0.0,
        val ilsHasGs: Boolean = false,
        val dmeOnly: Boolean = false,
    )

    /**
     * Runway entry from queryAirportOnline; lengthFt takes length first, then length_ft.
     */
    data class OnlineRunwayInfo(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val heading: Double,
        val lengthFt: Int,
    )

    /**
     * Result of queryAirportOnline; runwayCount always equals runways.size.
     */
    data class OnlineAirportResult(
        val name: String,
        val lat: Double,
        val lon: Double,
        val elevation: Int,
        val runwayCount: Int,
        val runways: List<OnlineRunwayInfo>,
    )

    /**
     * One airway segment between two named points, taken from a bbox response.
     */
    data class AirwayData(
        val name: String,
        val fromIdent: String,
        val fromLat: Double,
        val fromLon: Double,
        val toIdent: String,
        val toLat: Double,
        val toLon: Double,
    )

    /**
     * type holds the string exactly as passed to fetchProcedures.
     */
    data class ProcedureData(
        val name: String,
        val type: String,
        val runway: String = "",
    )

    // ── Airspace data ──────────────────────────────────────────────────

    data class AirspaceData(
        val name: String,
        val type: String,
        val bottomAlt: Int,
        val topAlt: Int,
        val boundary: String,
    )

    // ─── Data Classes ─────────────────────────────────────────────────

    data class RunwayData(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val lengthFt: Int,
        val heading: Int,
        val surface: String = ""
    )

    /**
     * fetchSearch sets type to "airport" or "navaid".
     */
    data class SearchResult(
        val ident: String, val name: String, val type: String,
        val lat: Double, val lon: Double,
    )

    /**
     * airportIdent is "" when the server sends nothing, an empty string or null.
     */
    data class WaypointData(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val region: String = "",
        val airportIdent: String = ""
    )

    /**
     * Procedure legs hold the procedure name in airway, while enroute legs hold the airway name.
     * Neither parser here sets heading.
     */
    data class RouteLeg(
        val fixIdent: String,
        val lat: Double,
        val lon: Double,
        val altitude: Int = 0,
        val speedLimit: Int = 0,
        val legType: String = "",
        val airway: String = "",
        val fixRole: String = "",
        /** Heading of this leg in degrees; 0 by default. */
        val heading: Double = 0.0
    )

    /**
     * totalDistanceNm is read from total_distance_nm as sent, not summed from the legs.
     */
    data class RouteResult(
        val origin: String,
        val destination: String,
        val originLat: Double,
        val originLon: Double,
        val destLat: Double,
        val destLon: Double,
        val departure: List<RouteLeg>,
        val enroute: List<RouteLeg>,
        val arrival: List<RouteLeg>,
        val approach: List<RouteLeg>,
        val totalDistanceNm: Double
    )

    data class FlightPlan(
        val flightNumber: String,
        val icaoOrigin: String,
        val icaoDestination: String,
        val icaoDepartureTime: String,
        val advisory: String
    )
}
