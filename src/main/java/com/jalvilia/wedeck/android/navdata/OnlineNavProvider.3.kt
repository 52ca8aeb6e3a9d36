package com.jalvilia.wedeck.android.navdata

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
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
 */
class OnlineNavProvider(
    private var baseUrl: String,
    private var licenseKey: String = "",
    private var source: String = "gns",
    private var machineId: String = "",
) {

    val isLoaded: Boolean get() = enabled
    fun getSource(): String = source
    fun getBaseUrl(): String = baseUrl

    private val TAG = "OnlineNavProvider"
    private val USER_AGENT = "WeDeck"

    private val scope = CoroutineScope(Dispatchers.Default)

    private var enabled: Boolean = false
    private var accessToken: String = ""
    private var tokenExpiresAt: Long = 0L  // epoch ms

    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status

    var enabledOnline: Boolean
        get() = enabled
        set(value) { enabled = value }

    // ──────────────────────────────────────────────────────────────────────────
    // Public async search methods
    // ──────────────────────────────────────────────────────────────────────────

    fun nearestSearchOnline(lat: Double, lon: Double, radiusNm: Double, limit: Int) {
        if (!enabled) return
        scope.launch(Dispatchers.IO) {
            try {
                ensureToken()
                // One degree of latitude is about 60 nm, so radiusNm/60 is the box half-width in
                // degrees; 30 nm gives ±0.5°. The same degree offset is used for longitude, and
                // the haversine check below trims the box corners.
                val params = "source=${getSource()}&minLat=${lat - radiusNm/60}&minLon=${lon - radiusNm/60}" +
                             "&maxLat=${lat + radiusNm/60}&maxLon=${lon + radiusNm/60}&zoom=12&layers=airports,navaids,waypoints"
                val url = URL("${getBaseUrl()}/api/v1/wedeck/nav/query?$params")
                val conn = authorizedConn(url)
                try {
                    // Any non-200 reply produces no callback and no log entry.
                    if (conn.responseCode == 200) {
                        val json = JSONObject(conn.inputStream.bufferedReader().readText())
                        val results = mutableListOf<NavdataProvider.NearestResult>()
                        // airports
                        val apArr = json.optJSONArray("airports") ?: JSONArray()
                        for (i in 0 until apArr.length()) {
                            val a = apArr.getJSONObject(i)
                            // A missing position defaults to 0,0, so the distance is measured to
                            // that point and the entry usually falls outside the radius.
                            val aLat = a.optDouble("lat", 0.0); val aLon = a.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, aLat, aLon)
                            if (dist <= radiusNm) results.add(NavdataProvider.NearestResult(a.optString("icao", ""), "AIRPORT", a.optString("name", ""), aLat, aLon, dist, bearingDegOnline(lat, lon, aLat, aLon), a.optInt("elevation", 0)))
                        }
                        // navaids
                        val navArr = json.optJSONArray("navaids") ?: JSONArray()
                        for (i in 0 until navArr.length()) {
                            val n = navArr.getJSONObject(i)
                            val nLat = n.optDouble("lat", 0.0); val nLon = n.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, nLat, nLon)
                            if (dist <= radiusNm) results.add(NavdataProvider.NearestResult(n.optString("ident", ""), n.optString("type", "VOR"), n.optString("ident", ""), nLat, nLon, dist, bearingDegOnline(lat, lon, nLat, nLon), freq = n.optDouble("freq", 0.0)))
                        }
                        // waypoints
                        val wpArr = json.optJSONArray("waypoints") ?: JSONArray()
                        for (i in 0 until wpArr.length()) {
                            val w = wpArr.getJSONObject(i)
                            val wLat = w.optDouble("lat", 0.0); val wLon = w.optDouble("lon", 0.0)
                            val dist = haversineNmOnline(lat, lon, wLat, wLon)
                            // Waypoints are kept only within half the radius, so they do not crowd
                            // out airports and navaids.
                            if (dist <= radiusNm / 2) results.add(NavdataProvider.NearestResult(w.optString("ident", ""), "WAYPOINT", w.optString("ident", ""), wLat, wLon, dist, bearingDegOnline(lat, lon, wLat, wLon)))
                        }
                        // The limit applies to the merged, distance-sorted list, so one kind can
                        // fill every slot.
                        val sorted = results.sortedBy { it.distNm }.take(limit)
                        // Results are handed over on the main dispatcher rather than the IO thread
                        // that fetched them.
                        scope.launch(Dispatchers.Main) { notifyNearest(sorted) }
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
        // Mean Earth radius in nautical miles, so the result is in nm.
        val R = 3440.065
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat/2)*sin(dLat/2) + cos(Math.toRadians(lat1))*cos(Math.toRadians(lat2))*sin(dLon/2)*sin(dLon/2)
        return R * 2 * atan2(sqrt(a), sqrt(1-a))
    }

    private fun bearingDegOnline(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2-lon1)
        val y = sin(dLon)*cos(Math.toRadians(lat2))
        val x = cos(Math.toRadians(lat1))*sin(Math.toRadians(lat2)) - sin(Math.toRadians(lat1))*cos(Math.toRadians(lat2))*cos(dLon)
        // atan2 returns -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
        // becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    private suspend fun ensureToken() {
        // A cached token is reused until tokenExpiresAt; only then is a new session requested.
        if (accessToken.isNotEmpty() && System.currentTimeMillis() < tokenExpiresAt) return
        _status.value = "connecting"
        // Without a license key a trial session is requested, and license_key is left out of the
        // body.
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
                // session_token is preferred over token; if neither is present the token becomes
                // empty.
                accessToken = json.optString("session_token", json.optString("token", ""))
                // With the default 3600 s, renewal happens after 3540 s. An expiry under 60 s sets
                // tokenExpiresAt in the past, so every call fetches again.
                val expiresIn = json.optLong("expiresIn", json.optLong("expires_in", 3600))
                // Renew a minute before the server-side expiry
                tokenExpiresAt = System.currentTimeMillis() + (expiresIn - 60) * 1000
                _status.value = "connected"
            } else {
                // A failed request does not throw. The old token stays, and the query still runs.
                val err = conn.errorStream?.bufferedReader()?.readText() ?: "HTTP ${conn.responseCode}"
                Log.w(TAG, "Token failed: $err")
                _status.value = "error"
            }
        } finally { conn.disconnect() }
    }

    private fun authorizedConn(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("User-Agent", USER_AGENT)
            // With an empty token the request goes out with no Authorization header.
            if (accessToken.isNotEmpty()) setRequestProperty("Authorization", "Bearer $accessToken")
        }
}
