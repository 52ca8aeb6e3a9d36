package com.jalvilia.wedeck.android.navdata

import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class OnlineNavProvider {
    var onAirportDetailReady: ((AirportDetailData) -> Unit)? = null
    var onAirportInfoReady: ((AirportDetail) -> Unit)? = null
    var onProceduresReady: ((String, String, List<ProcedureData>) -> Unit)? = null

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val TAG: String = "OnlineNavProvider"

    /** 请求中携带的数据源参数。 */
    private var source: String = ""
    private var baseUrl: String = ""
    private val proceduresCache: MutableMap<String, List<ProcedureData>> = HashMap()

    // ── 网络调用 ──

    private fun fetchProceduresApi(airportIcao: String, type: String, runway: String) {
        // Unrecognised types fall back to the SID endpoint; "APPROACH" and "APPCH" share one
        // endpoint.
        val typeEndpoint = when (type.uppercase()) {
            "SID" -> "route/sids"
            "STAR" -> "route/stars"
            "APPROACH" -> "route/approaches"
            "APPCH" -> "route/approaches"
            else -> "route/sids"
        }
        val url = URL("$baseUrl/api/v1/wedeck/nav/$typeEndpoint")
        val conn = authorizedConn(url)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")

        try {
            val body = JSONObject().apply {
                put("source", source)
                put("icao", airportIcao)
                // The runway filter is left out entirely when empty, so the request covers all
                // runways.
                if (runway.isNotEmpty()) put("runway", runway)
            }
            conn.outputStream.write(body.toString().toByteArray())

            // A non-200 status returns without a callback or cache write; the finally block still
            // disconnects.
            if (conn.responseCode != 200) return

            val resp = conn.inputStream.bufferedReader().readText()
            val respJson = JSONObject(resp)
            val arrKey = when (type.uppercase()) {
                "SID" -> "sids"
                "STAR" -> "stars"
                else -> "approaches"
            }
            // A body without the expected key is parsed as a bare top-level array; if it is
            // neither, JSONArray throws and no callback runs.
            val arr = respJson.optJSONArray(arrKey) ?: JSONArray(resp)
            val procs = mutableListOf<ProcedureData>()
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                procs.add(ProcedureData(p.optString("name", ""), type, p.optString("runway_ident", p.optString("runway", ""))))
            }
            // The key keeps type and runway as passed, so an empty runway gives "ICAO:SID:", and
            // "sid" and "SID" are separate entries.
            proceduresCache["$airportIcao:$type:$runway"] = procs

            // Callbacks are read and invoked on the main thread, never on the IO thread that
            // parsed.
            scope.launch(Dispatchers.Main) {
                onProceduresReady?.invoke(airportIcao, type, procs)
            }
        } finally {
            conn.disconnect()
        }
    }

    // ── 机场详情（滑行道+停机位+塔台+基础信息）单次 API ──

    private fun fetchAirportDetailApi(icao: String) {
        // The code is encoded because it forms a path segment.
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
            val tower = if (twArr.length() > 0) {
                val t = twArr.getJSONObject(0)
                NavdataProvider.TowerInfo(t.optDouble("lat", 0.0), t.optDouble("lon", 0.0),
                    t.optDouble("frequency", 0.0))
            } else null

            val detail = AirportDetailData(icao, nodes, edges, parkings, tower)
            android.util.Log.w(TAG, "AirportDetail $icao: nodes=${nodes.size} edges=${edges.size} parkings=${parkings.size} tower=${tower != null}")
            // Detail is delivered even when "info" is absent; the info callback below then never
            // fires.
            scope.launch(Dispatchers.Main) { onAirportDetailReady?.invoke(detail) }

            // ── 机场基础信息 + 跑道 + 频率（从同一次 API 解析）──
            val info = json.optJSONObject("info")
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


}
