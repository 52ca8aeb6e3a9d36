package com.jalvilia.wedeck.android.navdata

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches navigation data over HTTP, keeps small caches and republishes bounding-box results
 * through StateFlows.
 */
class OnlineNavProvider {

    private val scope = CoroutineScope(Dispatchers.IO)
    private val TAG = "OnlineNav"
    private var baseUrl = "https://navdata.example"
    private var accessToken: String = ""

    /** Comma-separated list of enabled sources */
    private var source: String = "xplane,navigraph,ourairports"

    // Cache: keyed by airport ICAO
    private val airports = mutableMapOf<String, AirportData>()
    private val waypoints = mutableListOf<WaypointData>()
    private val airways = mutableListOf<AirwayData>()
    private val runwaysCache = mutableMapOf<String, List<RunwayData>>()

    // Reactive bbox data
    private val _airportsInBounds = MutableStateFlow<List<AirportData>>(emptyList())
    private val _navaidsInBounds = MutableStateFlow<List<NavaidData>>(emptyList())
    private val _waypointsInBounds = MutableStateFlow<List<WaypointData>>(emptyList())
    private val _airwaysInBounds = MutableStateFlow<List<AirwayData>>(emptyList())
    private val _runwaysInBounds = MutableStateFlow<List<RunwayData>>(emptyList())
    private val _airspacesInBounds = MutableStateFlow<List<AirspaceData>>(emptyList())
    /** Total item count from the last bbox fetch. */
    private val _lastBboxCount = MutableStateFlow(0)

    /**
     * Invoked on the Main dispatcher after each successful search.
     */
    var onSearchResults: ((List<SearchResult>) -> Unit)? = null
    var onRunwaysReady: ((String, List<RunwayData>) -> Unit)? = null

    data class RunwayData(
        val ident: String,
        val lat: Double,
        val lon: Double,
        val lengthFt: Int,
        val heading: Int,
        val surface: String,
    )

    data class AirspaceData(
        val name: String,
        val type: String,
        val floor: Int,
        val ceiling: Int,
        val boundaryJson: String,
    )

    data class AirwayData(
        val name: String,
        val fromIdent: String, val fromLat: Double, val fromLon: Double,
        val toIdent: String, val toLat: Double, val toLon: Double,
    )

    data class AirportData(
        val icao: String, val name: String,
        val lat: Double, val lon: Double, val elevation: Int,
        val city: String = "", val country: String = "",
        val hasTower: Boolean = false, val runwayCount: Int = 0,
    )

    data class NavaidData(
        val ident: String, val type: String, val frequency: String? = null,
        val lat: Double, val lon: Double, val freq: Double, val rangeNm: Double,
        val hasDme: Boolean, val isVortac: Boolean,
        val ilsHeading: Double, val ilsWidth: Double,
        val ilsHasGs: Boolean, val dmeOnly: Boolean,
    )

    data class WaypointData(
        val ident: String, val lat: Double, val lon: Double,
        val regionCode: String, val airportIdent: String,
    )

    data class SearchResult(
        val ident: String, val name: String, val type: String,
        val lat: Double, val lon: Double,
    )

    // ── StateFlow accessors ──────────────────────────────────────────────────
    val airportsInBounds: kotlinx.coroutines.flow.StateFlow<List<AirportData>> = _airportsInBounds
    val navaidsInBounds: kotlinx.coroutines.flow.StateFlow<List<NavaidData>> = _navaidsInBounds
    val waypointsInBounds: kotlinx.coroutines.flow.StateFlow<List<WaypointData>> = _waypointsInBounds
    val airwaysInBounds: kotlinx.coroutines.flow.StateFlow<List<AirwayData>> = _airwaysInBounds
    val runwaysInBounds: kotlinx.coroutines.flow.StateFlow<List<RunwayData>> = _runwaysInBounds
    val airspacesInBounds: kotlinx.coroutines.flow.StateFlow<List<AirspaceData>> = _airspacesInBounds
    /** Total features from last bbox fetch. */
    val lastBboxCount: kotlinx.coroutines.flow.StateFlow<Int> = _lastBboxCount

    // ── Network I/O ─────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    private fun fetchBbox(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double, zoom: Int) {
        val layers = "airports,navaids,waypoints,airways,airspaces,runways"
        // Only coordinates and zoom vary; source and layers are sent unencoded, commas included.
        val params = "source=$source&minLat=$minLat&minLon=$minLon&maxLat=$maxLat&maxLon=$maxLon&zoom=$zoom&layers=$layers"
        val url = URL("$baseUrl/api/v1/wedeck/nav/query?$params")
        val conn = authorizedConn(url)
        try {
            // On any other status only a warning is logged and every flow keeps its previous
            // values.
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
                        // Nothing in this class removes airport entries, so this cache keeps
                        // growing across fetches, and the latest entry for an ICAO wins.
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
                        // A missing or empty airport_ident, or the literal text "null" (which
                        // optString can return for a JSON null), is stored as "" so callers test
                        // one value.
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
                        // Floor and ceiling come from bottom_alt and top_alt, and default to 0
                        // when absent.
                        newAirspaces.add(AirspaceData(a.optString("name"), a.optString("type"), a.optInt("bottom_alt"), a.optInt("top_alt"), a.optString("boundary")))
                    }
                }

                // Parsing runs on the calling thread; only the flow updates are posted to Main.
                scope.launch(Dispatchers.Main) {
                    _airportsInBounds.value = newAirports
                    _navaidsInBounds.value = newNavaids
                    // waypoints and airways are member lists rebuilt in place on each fetch, so
                    // the flows get copies taken when this block runs rather than the live lists.
                    _waypointsInBounds.value = waypoints.toList()
                    _airwaysInBounds.value = airways.toList()
                    _runwaysInBounds.value = newRunways.toList()
                    _airspacesInBounds.value = newAirspaces.toList()
                    // Sum of all six layers, e.g. 3 airports + 5 navaids + 10 waypoints + 2
                    // airways + 4 runways + 1 airspace = 25.
                    _lastBboxCount.value = newAirports.size + newNavaids.size + waypoints.size + airways.size + newRunways.size + newAirspaces.size
                }
            } else {
                Log.w(TAG, "Bbox HTTP ${conn.responseCode}")
            }
        } finally {
            // Disconnect runs on success, on a non-200 status and when parsing throws.
            conn.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetchSearch(query: String, type: String, limit: Int) {
        // Only the query text is URL-encoded; type and source go into the URL as given.
        val params = "source=$source&q=${URLEncoder.encode(query, "UTF-8")}&type=$type&limit=$limit"
        val url = URL("$baseUrl/api/v1/wedeck/nav/search?$params")
        val conn = authorizedConn(url)
        try {
            // A non-200 response is not logged and never reaches onSearchResults.
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                val results = ArrayList<SearchResult>()
                json.optJSONArray("airports")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val a = arr.getJSONObject(i)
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
                // Results list airports first, then navaids; the callback also fires when both
                // arrays are empty.
                scope.launch(Dispatchers.Main) { onSearchResults?.invoke(results) }
            }
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetchRunwaysApi(airportIcao: String) {
        val url = URL("$baseUrl/api/v1/wedeck/nav/airport/$airportIcao/runways?source=$source")
        val conn = authorizedConn(url)
        try {
            if (conn.responseCode == 200) {
                val json = JSONObject(conn.inputStream.bufferedReader().readText())
                // A response without a runways array gives an empty list, which is still cached
                // and reported.
                val arr = json.optJSONArray("runways") ?: JSONArray()
                val rwys = ArrayList<RunwayData>()
                for (i in 0 until arr.length()) {
                    // Heading is read as a double and truncated toward zero, so 273.6 becomes 273;
                    // the bbox runways read "length" and an int heading instead.
                    val r = arr.getJSONObject(i)
                    // Prefer length_ft, fall back to length
                    rwys.add(RunwayData(r.optString("ident"), r.optDouble("lat", 0.0), r.optDouble("lon", 0.0), r.optInt("length_ft", r.optInt("length", 0)), r.optDouble("heading", 0.0).toInt(), r.optString("surface")))
                }
                // Each successful fetch replaces the cached list for this ICAO.
                runwaysCache[airportIcao] = rwys
                Log.i(TAG, "fetchRunways $airportIcao OK: ${rwys.size} runways")
                // The listener gets the ICAO alongside the list so it can match replies to
                // requests.
                scope.launch(Dispatchers.Main) { onRunwaysReady?.invoke(airportIcao, rwys) }
            } else {
                Log.w(TAG, "fetchRunways $airportIcao failed: HTTP ${conn.responseCode}")
            }
        } finally {
            conn.disconnect()
        }
    }
}
