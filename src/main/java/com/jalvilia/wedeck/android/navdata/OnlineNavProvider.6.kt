package com.jalvilia.wedeck.android.navdata

import android.util.Log
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OnlineNavProvider {

    companion object {
        /**
         * Milliseconds, so 30 seconds for each of connect and read.
         */
        private const val CONNECT_TIMEOUT = 30_000
        private const val READ_TIMEOUT = 30_000
    }

    private val TAG = "OnlineNavProvider"
    /**
     * SupervisorJob keeps one failed callback from cancelling the scope and later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var baseUrl: String = ""
    private var source: String = "mock"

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

    data class AirportDetailData(
        val icao: String,
        val taxiwayNodes: List<NavdataProvider.TaxiwayNode>,
        val taxiwayEdges: List<NavdataProvider.TaxiwayEdge>,
        val parkings: List<NavdataProvider.Parking>,
        val tower: NavdataProvider.TowerInfo?,
    )

    // ---- Configuration ----

    var onRouteReady: ((RouteResult) -> Unit)? = null
    var onError: ((String) -> Unit)? = null

    /**
     * Does blocking network I/O, so it must run off the main thread; results and errors are posted
     * to the main dispatcher for the callbacks.
     */
    private fun fetchRouteApi(origin: String, destination: String, originRunway: String, departureProc: String, destRunway: String, arrivalProc: String, approachProc: String) {
        val url = URL("$baseUrl/api/v1/wedeck/nav/route")
        val conn = authorizedConn(url).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            val body = JSONObject().apply {
                put("source", source)
                put("origin", origin)
                put("destination", destination)
                // Empty optional arguments are left out of the body rather than sent as empty
                // strings.
                if (originRunway.isNotEmpty()) put("origin_runway", originRunway)
                if (departureProc.isNotEmpty()) put("departure_procedure", departureProc)
                if (destRunway.isNotEmpty()) put("dest_runway", destRunway)
                if (arrivalProc.isNotEmpty()) put("arrival_procedure", arrivalProc)
                if (approachProc.isNotEmpty()) put("approach_procedure", approachProc)
            }
            conn.outputStream.write(body.toString().toByteArray(Charsets.UTF_8))

            val respCode = conn.responseCode
            Log.i(TAG, "Route API response: $respCode")

            if (respCode != 200) {
                // The server's error body is only logged; onError always gets the same fixed
                // message, whatever the status.
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "HTTP $respCode"
                Log.e(TAG, "Route API error: $err")
                scope.launch(Dispatchers.Main) {
                    onError?.invoke("航路规划失败，请稍后重试")
                }
                return
            }

            val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val json = JSONObject(resp)
            // With no "route" object neither callback fires, so the caller is never told.
            val route = json.optJSONObject("route") ?: return

            // Parse enroute waypoints; the airway is carried as the leg's procedure
            val enrObj = route.optJSONObject("enroute") ?: JSONObject()
            val enrWps = mutableListOf<RouteLeg>()
            val enrArr = enrObj.optJSONArray("waypoints") ?: JSONArray()
            for (i in 0 until enrArr.length()) {
                val w = enrArr.getJSONObject(i)
                enrWps.add(RouteLeg(
                    fixIdent = w.optString("ident", ""), lat = w.optDouble("lat", 0.0), lon = w.optDouble("lon", 0.0),
                    procedure = w.optString("airway", ""),
                ))
            }

            // Parse procedure legs
            val dep = parseLegs(route, "departure", "SID")
            val arr = parseLegs(route, "arrival", "STAR")
            val appr = parseLegs(route, "approach", "APPCH")
            // Missing distances and coordinates default to 0.0, which cannot be told apart from
            // real zero values.
            val totalDist = route.optDouble("total_distance_nm", 0.0)
            Log.i(TAG, "Route result: ${dep.size} dep + ${enrWps.size} enr + ${arr.size} arr + ${appr.size} appr = ${dep.size+enrWps.size+arr.size+appr.size} total")

            val result = RouteResult(
                origin = origin, dest = destination,
                originLat = route.optDouble("origin_lat", 0.0), originLon = route.optDouble("origin_lon", 0.0),
                destLat = route.optDouble("dest_lat", 0.0), destLon = route.optDouble("dest_lon", 0.0),
                departureLegs = dep, enrouteLegs = enrWps,
                arrivalLegs = arr, approachLegs = appr,
                totalDistanceNm = totalDist,
            )
            scope.launch(Dispatchers.Main) {
                onRouteReady?.invoke(result)
            }
        } finally { conn.disconnect() }
    }

    private fun parseLegs(route: JSONObject, section: String, defaultType: String): List<RouteLeg> {
        val sec = route.optJSONObject(section) ?: return emptyList()
        return sec.optJSONArray("legs")?.let { arr ->
            (0 until arr.length()).map { i ->
                val l = arr.getJSONObject(i)
                val ft3 = l.optString("fix_type3", "")
                // Checks run in order and the first matching letter wins, so a fix_type3 holding
                // both 'A' and 'F' becomes "IAF"; 'F' and 'B' both map to "FAF", and no match
                // gives an empty role.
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
                    legType = l.optString("leg_type", ""), procedure = sec.optString("procedure", defaultType),
                    role = role,
                )
            }
        } ?: emptyList()
    }

}
