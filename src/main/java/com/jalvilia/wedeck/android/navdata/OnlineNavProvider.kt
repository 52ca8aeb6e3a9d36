package com.jalvilia.wedeck.android.navdata

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every request method returns at once and does its work in a coroutine launched in the supplied
 * scope, so cancelling that scope cancels pending requests.
 */
class OnlineNavProvider(private val scope: CoroutineScope) {

    private val TAG = "OnlineNav"
    private val USER_AGENT = "GarmeTia-Android/1.0"

    var baseUrl = "https://flightdata.example"
    var licenseKey = ""
    var machineId = ""
    private var accessToken = ""
    private var tokenExpiresAt = 0L

    private val airports = mutableMapOf<String, AirportData>()
    private val navaids = mutableListOf<NavaidData>()
    private val waypoints = mutableListOf<WaypointData>()
    private val airways = mutableListOf<AirwayData>()
    private val runwaysCache = mutableMapOf<String, List<RunwayData>>()
    private val proceduresCache = mutableMapOf<String, List<ProcedureData>>()

    var onAirportInfoReady: ((AirportDetail) -> Unit)? = null
    var onAirportDetailReady: ((AirportDetailData) -> Unit)? = null
    var onRunwaysReady: ((String, List<RunwayData>) -> Unit)? = null
    var onProceduresReady: ((String, String, List<ProcedureData>) -> Unit)? = null
    var onSearchResults: ((List<SearchResult>) -> Unit)? = null
    var onRouteReady: ((RouteResult) -> Unit)? = null

    private val _airportsInBounds = MutableStateFlow<List<AirportData>>(emptyList())
    val airportsInBounds: StateFlow<List<AirportData>> = _airportsInBounds

    private val _navaidsInBounds = MutableStateFlow<List<NavaidData>>(emptyList())
    val navaidsInBounds: StateFlow<List<NavaidData>> = _navaidsInBounds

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

    private val _lastBboxCount = MutableStateFlow(0)
    val lastBboxCount: StateFlow<Int> = _lastBboxCount

    var onNearestResults: ((List<NavdataProvider.NearestResult>) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    private val _enabled = MutableStateFlow(false)
    val enabledFlow: StateFlow<Boolean> = _enabled
    /**
     * The setter also publishes the value to enabledFlow, so observers stay in step only when the
     * value is changed through this property.
     */
    var enabled = false
        set(value) { field = value; _enabled.value = value }

    var source = "xplane12"

    /**
     * Does nothing while disabled. ensureToken runs before the fetch; if it throws, the fetch is
     * skipped and the exception falls into the catch below.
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
     * Unlike the other requests, a call made while disabled is logged as a warning, and a failure
     * is logged at error level with its stack trace.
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
}
