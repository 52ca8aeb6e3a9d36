/*
 * Polls an HTTP endpoint in a repeating coroutine loop, parses the JSON array it returns into
 * NetworkPilot records, keeps the latest list and hands it to a callback on the main dispatcher.
 * start cancels any earlier loop, then runs fetch on Dispatchers.IO; on HTTP 200, fetch passes the
 * body to parseResponse. Errors are logged and the loop carries on. baseUrl is read on each fetch,
 * so it must be set before start to take effect from the first request.
 */
package com.jalvilia.wedeck.android.traffic

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * CFC 飞友网飞行数据提供者。
 * 按设定间隔（默认 5 秒）从 CFC/飞友网获取实时飞行数据。
 * API: GET https://map.chinaflier.com/airline_list
 */
class FlightMapProvider(private val scope: CoroutineScope) {

    private val TAG = "FlightMap"
    private var job: Job? = null
    
    /**
     * Only parseResponse writes this, replacing the whole list; pilots hands out a copy made by
     * toList.
     */
    private var _pilots: List<NetworkPilot> = emptyList()
    val pilots: List<NetworkPilot> get() = _pilots.toList()

    /**
     * Runs on Dispatchers.Main after each successful parse.
     */
    var onPilotsUpdated: ((List<NetworkPilot>) -> Unit)? = null

    /** 服务器地址（默认 CFC 飞友网；SimulatorConnection 可在 start 前改写） */
    var baseUrl = "https://map.chinaflier.com"

    fun start(intervalSec: Int = 5) {
        // Cancelling first keeps one loop per provider, so a second start call restarts polling
        // with the new interval.
        stop()
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    fetch()
                } catch (e: Exception) {
                    Log.w(TAG, "Fetch error: ${e.message}")
                }
                // Waits after both success and failure, so the period is the fetch time plus the
                // interval (default 5 × 1000 = 5000 ms).
                delay(intervalSec * 1000L)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun fetch() {
        val url = URL("$baseUrl/airline_list")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.requestMethod = "GET"

        try {
            val code = conn.responseCode
            // A non-200 reply keeps the previous list and skips the callback.
            if (code != 200) {
                Log.w(TAG, "HTTP $code")
                return
            }
            val data = conn.inputStream.bufferedReader().readText()
            Log.i(TAG, "Fetched ${data.length} bytes")
            parseResponse(data)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 解析 CFC 飞行数据响应。
     */
    private fun parseResponse(data: String) {
        val arr = JSONArray(data)
        val pilots = mutableListOf<NetworkPilot>()

        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // A missing or unparsable string field falls back to 0 (for example "LAT":"31.2" gives
            // 31.2, while "abc" gives 0.0), and a missing Online field counts as online.
            val pilot = NetworkPilot(
                callsign = obj.optString("Callsign", ""),
                lat = obj.optString("LAT", "0").toDoubleOrNull() ?: 0.0,
                lon = obj.optString("LNG", "0").toDoubleOrNull() ?: 0.0,
                alt = obj.optString("Altitude", "0").toDoubleOrNull() ?: 0.0,
                heading = obj.optInt("HDG", 0).toDouble(),
                groundSpeed = obj.optString("Speed", "0").toDoubleOrNull() ?: 0.0,
                transponder = obj.optString("Squawk", "0").toIntOrNull() ?: 0,
                verticalSpeed = obj.optInt("VSpeed", 0),
                aircraftType = obj.optString("Model", ""),
                airportDep = obj.optString("AirportD", ""),
                airportArr = obj.optString("AirportA", ""),
                airportDepName = obj.optString("AirportDName", ""),
                airportArrName = obj.optString("AirportAName", ""),
                flightPlan = obj.optString("FPlan", "").trim(),
                duration = obj.optInt("Duration", 0),
                online = obj.optInt("Online", 1) == 1
            )
            // Entries with an empty or missing Callsign are dropped.
            if (pilot.callsign.isNotEmpty()) {
                pilots.add(pilot)
            }
        }

        // Assigned only once the whole array has parsed, so a malformed entry throws and leaves
        // the old list in place.
        _pilots = pilots
        Log.i(TAG, "Parsed ${pilots.size} pilots")
        scope.launch(Dispatchers.Main) {
            onPilotsUpdated?.invoke(pilots)
        }
    }
}
