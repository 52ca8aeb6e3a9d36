/*
 * Polls an aircraft-state web API for a bounding box and publishes the parsed aircraft. start runs
 * an IO loop that, when credentials are set and the cached token has lapsed, fetches an OAuth2
 * token and then requests states for the box. parseResponse swaps in a new list, which getAircraft
 * hands out as a copy, and posts it to onAircraftUpdated on the main dispatcher. The loop reads
 * the box, credentials and addresses on every pass.
 */
package com.jalvilia.wedeck.android.traffic

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.io.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdsbProvider(private val scope: CoroutineScope) {
    private val TAG = "AdsbProvider"
    private var job: Job? = null
    private var _aircraft = mutableListOf<AdsbAircraft>()
    private var accessToken = ""
    /**
     * Epoch milliseconds; the starting 0 makes the first pass with credentials fetch a token.
     */
    private var tokenExpiresAt = 0L

    // Bounding box
    var latMin = 0.0; var latMax = 0.0
    /**
     * Degrees; leaving all four at 0.0 makes fetch skip the request.
     */
    var lonMin = 0.0; var lonMax = 0.0

    // OAuth2 credentials
    var clientId = ""
    var clientSecret = ""

    // Server addresses; SimulatorConnection may change them before start()
    var baseUrl = "https://opensky-network.org"
    var tokenUrl = "https://auth.opensky-network.org/auth/realms/opensky-network/protocol/openid-connect/token"

    fun getAircraft(): List<AdsbAircraft> = _aircraft.toList()
    var onAircraftUpdated: ((List<AdsbAircraft>) -> Unit)? = null

    /**
     * Calling stop first keeps one loop per provider; an exception ends only that pass, and the
     * next pass starts after the delay, 30 s by default.
     */
    fun start(intervalSec: Int = 30) {
        stop()
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    // With empty credentials no token is fetched, and requests go out without an
                    // Authorization header.
                    if (clientId.isNotEmpty() && clientSecret.isNotEmpty() && System.currentTimeMillis() > tokenExpiresAt) {
                        fetchToken()
                    }
                    fetch()
                } catch (e: Exception) {
                    Log.w(TAG, "Fetch error: ${e.message}")
                }
                delay(intervalSec * 1000L)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private fun fetchToken() {
        val url = URL(tokenUrl)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            val body = "grant_type=client_credentials&client_id=${URLEncoder.encode(clientId, "UTF-8")}&client_secret=${URLEncoder.encode(clientSecret, "UTF-8")}"
            conn.outputStream.write(body.toByteArray())
            if (conn.responseCode == 200) {
                val data = conn.inputStream.bufferedReader().readText()
                val json = JSONObject(data)
                accessToken = json.getString("access_token")
                // Refreshes 30 s early: an expires_in of 1800, which is also the default when
                // absent, gives an expiry 1770 s from now. A non-200 reply keeps the old expiry,
                // so the next pass tries again.
                tokenExpiresAt = System.currentTimeMillis() + (json.optLong("expires_in", 1800) - 30) * 1000
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun fetch() {
        // An all-zero box counts as unset, so no request is made and the list stays as it was.
        if (latMin == 0.0 && latMax == 0.0 && lonMin == 0.0 && lonMax == 0.0) return

        val bbox = "lamin=$latMin&lamax=$latMax&lomin=$lonMin&lomax=$lonMax"
        val url = URL("$baseUrl/api/states/all?$bbox")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        if (accessToken.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $accessToken")

        try {
            if (conn.responseCode == 200) {
                val data = conn.inputStream.bufferedReader().readText()
                parseResponse(data)
            } else {
                Log.w(TAG, "HTTP ${conn.responseCode}")
                // On a rate-limit reply this IO thread blocks for 60 s, so with a 30 s interval
                // the next request comes about 90 s later.
                if (conn.responseCode == 429) Thread.sleep(60000)
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun parseResponse(data: String) {
        val json = JSONObject(data)
        // Without a states array, the previous list and the callback are left untouched.
        val states = json.optJSONArray("states") ?: return
        val list = mutableListOf<AdsbAircraft>()
        for (i in 0 until states.length()) {
            val arr = states.getJSONArray(i)
            val lon = arr.optDouble(5, 0.0)
            val lat = arr.optDouble(6, 0.0)
            // A JSON null at index 5 or 6 still yields 0.0 above, so 0.0 coordinates are real only
            // when hasPosition is true.
            val hasPos = !arr.isNull(5) && !arr.isNull(6)
            list.add(AdsbAircraft(
                icao24 = arr.optString(0, ""),
                // optString gives the text "null" for a JSON null, which the feed sends often.
                callsign = if (arr.isNull(1)) "" else arr.optString(1, "").trim(),
                originCountry = arr.optString(2, ""),
                lat = lat, lon = lon,
                baroAltitude = arr.optDouble(7, 0.0),
                onGround = arr.optBoolean(8, false),
                velocity = arr.optDouble(9, 0.0),
                trueTrack = arr.optDouble(10, 0.0),
                verticalRate = arr.optDouble(11, 0.0),
                squawk = if (arr.isNull(14)) "" else arr.optString(14, ""),
                hasPosition = hasPos
            ))
        }
        _aircraft = list
        // The callback gets the same list object now stored in _aircraft, delivered on the main
        // dispatcher.
        scope.launch(Dispatchers.Main) { onAircraftUpdated?.invoke(list) }
    }
}
