package com.jalvilia.wedeck.android.navdata

import android.content.Context
import android.util.Log
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class OnlineNavProvider(private val context: Context) {

    private val TAG = "OnlineNavProvider"
    private val USER_AGENT: String
    /**
     * SupervisorJob keeps one failed launch from cancelling other fetches running in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // ── State ──
    private var enabled = false
    private var accessToken = ""

    // ── Data ──
    private val airports = mutableMapOf<String, AirportData>()  // ICAO → airport data

    // ═════════════════════════════════════════════════════════════════════════
    // 1. Airport Detail
    // ═════════════════════════════════════════════════════════════════════════

    fun fetchAirportDetail(icao: String) {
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
    // 2. Route (origin + destination)
    // ═════════════════════════════════════════════════════════════════════════

    fun fetchRoute(origin: String, destination: String,
                   originRunway: String = "", departureProc: String = "",
                   destRunway: String = "", arrivalProc: String = "",
                   approachProc: String = "") {
        // When disabled, the call only logs, and no coroutine is started.
        if (!enabled) { Log.w(TAG, "fetchRoute skipped: not enabled"); return }
        Log.i(TAG, "fetchRoute: $origin → $destination, sid=$departureProc star=$arrivalProc")
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                fetchRouteApi(origin, destination, originRunway, departureProc,
                             destRunway, arrivalProc, approachProc)
            } catch (e: Exception) {
                Log.e(TAG, "Route error: ${e.message}")
                // The failure handler is started on the main dispatcher, not on the IO coroutine
                // that caught the error.
                scope.launch(Dispatchers.Main) { handleRouteFailure() }
            }
        }
    }

    fun getAirport(icao: String): AirportData? = airports[icao]

    /** Query airport online — returns position and runway data, or null when the search finds nothing */
    suspend fun queryAirportOnline(icao: String): OnlineAirportResult? = withContext(Dispatchers.IO) {
        // Any exception, including a token or network failure, also ends in null, the same as a
        // search that finds nothing.
        try {
            ensureToken()
            val searchUrl = "$baseUrl/api/v1/wedeck/nav/search?source=$source&q=${java.net.URLEncoder.encode(icao, "UTF-8")}&type=airport"
            val conn = (URL(searchUrl).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000
                // With an empty token the request is sent without an Authorization header.
                if (accessToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // Any non-200 status parses as an empty object, so the search finds no results and the
            // query returns null; the connection is closed either way.
            val searchBody = try { if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else "{}" } finally { conn.disconnect() }
            val searchJson = JSONObject(searchBody)
            val results = searchJson.optJSONArray("results") ?: JSONArray()
            var aptName = ""; var lat = 0.0; var lon = 0.0; var elev = 0
            for (i in 0 until results.length()) {
                val ap = results.getJSONObject(i)
                // Matches on "icao" and falls back to "ident", ignoring case, so a lowercase query
                // still finds its airport.
                if (ap.optString("icao", ap.optString("ident","")).equals(icao, ignoreCase = true)) {
                    aptName = ap.optString("name", icao); lat = ap.optDouble("lat", 0.0); lon = ap.optDouble("lon", 0.0)
                    elev = ap.optInt("elevation", 0); break
                }
            }
            // Without an exact match the first result stands in, and only an empty result list
            // yields null.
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
                // A failed runway request leaves the list empty, but the airport is still
                // returned.
                if (rConn.responseCode == 200) {
                    val rBody = rConn.inputStream.bufferedReader().readText()
                    val rJson = JSONObject(rBody)
                    val rwList = rJson.optJSONArray("runways") ?: JSONArray()
                    for (j in 0 until rwList.length()) {
                        val r = rwList.getJSONObject(j)
                        // Length reads "length", then "length_ft", then 0.
                        list.add(OnlineRunwayInfo(r.optString("ident",""), r.optDouble("lat",0.0), r.optDouble("lon",0.0), r.optDouble("heading",0.0), r.optInt("length",r.optInt("length_ft",0))))
                    }
                }
                list
            } finally { rConn.disconnect() }
            OnlineAirportResult(aptName, lat, lon, elev, runways.size, runways)
        } catch (e: Exception) { Log.e(TAG, "queryAirportOnline error: ${e.message}"); null }
    }
}
