package com.jalvilia.wedeck.android.plan

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider

private fun originRunwayLookup(
    originText: TextFieldValue,
    currentOnlineNav: OnlineNavProvider?,
    provider: NavdataProvider,
    onOriginRunwaysChange: (List<Pair<String, String>>) -> Unit,
    onOriginRwyChange: (String) -> Unit,
    onSidNamesChange: (List<String>) -> Unit,
    onSidChange: (String) -> Unit,
    useOnline: State<Boolean>
) {
    val icao = originText.text.trim().uppercase()
    // The online path only requests runways here; lists and selections are not reset by this call.
    if (useOnline.value && currentOnlineNav != null) {
        currentOnlineNav.fetchRunways(icao)
    } else {
        // Offline, an unknown airport returns early and leaves the current runway list and
        // selections untouched.
        val detail = provider.queryAirportDetail(icao) ?: return
        onOriginRunwaysChange(detail.runways.map {
            it.name to "${it.name} ${it.heading}° (${it.lengthFt}ft)"
        })
        // The selected runway and SID are cleared because they may not belong to the newly loaded
        // runway list.
        onOriginRwyChange("")
        onSidNamesChange(emptyList())
        onSidChange("")
    }
}

private fun destRunwayLookup(
    destText: TextFieldValue,
    currentOnlineNav: OnlineNavProvider?,
    provider: NavdataProvider,
    onDestRunwaysChange: (List<Pair<String, String>>) -> Unit,
    onDestRwyChange: (String) -> Unit,
    onStarNamesChange: (List<String>) -> Unit,
    onAppchNamesChange: (List<String>) -> Unit,
    onStarChange: (String) -> Unit,
    onAppchChange: (String) -> Unit,
    useOnline: State<Boolean>
) {
    val icao = destText.text.trim().uppercase()
    if (useOnline.value && currentOnlineNav != null) {
        currentOnlineNav.fetchRunways(icao)
    } else {
        val detail = provider.queryAirportDetail(icao) ?: return
        onDestRunwaysChange(detail.runways.map {
            it.name to "${it.name} ${it.heading}° (${it.lengthFt}ft)"
        })
        onDestRwyChange("")
        onStarNamesChange(emptyList())
        onAppchNamesChange(emptyList())
        onStarChange("")
        onAppchChange("")
    }
}

private fun planRouteAction(
    originText: TextFieldValue,
    destText: TextFieldValue,
    currentOnlineNav: OnlineNavProvider?,
    selectedOriginRwy: String,
    selectedSid: String,
    selectedDestRwy: String,
    selectedStar: String,
    selectedAppch: String,
    provider: NavdataProvider,
    onPlanResultChange: (PlanResultUi) -> Unit,
    onPlanComputed: (PlanResultUi) -> Unit,
    computing: MutableState<Boolean>,
    onlineStatus: MutableState<String>,
    useOnline: State<Boolean>
) {
    val originIcao = originText.text.trim().uppercase()
    val destIcao = destText.text.trim().uppercase()
    // Both codes must be exactly four characters after trimming and upper-casing, otherwise
    // nothing runs and the computing flag is left as it was.
    if (originIcao.length != 4 || destIcao.length != 4) return
    computing.value = true
    onlineStatus.value = ""
    Log.i("PlanTab", "planRoute: useOnline=${useOnline.value} enabled=${currentOnlineNav?.enabled}")
    if (useOnline.value && currentOnlineNav != null) {
        currentOnlineNav.fetchRoute(
            originIcao, destIcao, selectedOriginRwy, selectedSid,
            selectedDestRwy, selectedStar, selectedAppch
        )
        // 注意：此处不设置 computing=false
    } else {
        try {
            val result = planRoute(
                provider = provider,
                originIcao = originIcao,
                destIcao = destIcao,
                sidName = selectedSid,
                starName = selectedStar,
                appchName = selectedAppch,
                originRwy = selectedOriginRwy,
                destRwy = selectedDestRwy,
                cruiseAlt = 35000
            )
            onPlanResultChange(result)
            onPlanComputed(result)
        } catch (e: Exception) {
            android.util.Log.e("FlightPlan", "planRoute error", e)
        }
        // Cleared whether planRoute returned or threw; on an exception the error is only logged
        // and neither result callback runs.
        computing.value = false
    }
}

private fun planRoute(
    provider: NavdataProvider,
    originIcao: String,
    destIcao: String,
    sidName: String,
    starName: String,
    appchName: String,
    originRwy: String,
    destRwy: String,
    cruiseAlt: Int
): PlanResultUi {
    // 1. 机场信息
    val orig = provider.queryAirportDetail(originIcao)
        ?: return PlanResultUi(originIcao, destIcao, emptyList(), 0.0)
    val dest = provider.queryAirportDetail(destIcao)
        ?: return PlanResultUi(originIcao, destIcao, emptyList(), 0.0)

    // 2. 构建航路
    val waypoints = mutableListOf<FlightWaypoint>()

    // 起飞机场 RWY
    val origRwyCoord = if (originRwy.isNotEmpty()) {
        // If the named runway is not found, the airport reference coordinates are used instead.
        provider.queryRunways(originIcao).find { it.ident == originRwy }?.let { it.lat to it.lon }
    } else null
    waypoints.add(FlightWaypoint(originIcao, WpType.ORIGIN,
        origRwyCoord?.first ?: orig.lat, origRwyCoord?.second ?: orig.lon, orig.elevation))

    // SID
    var sidWps: List<NavdataProvider.ResolvedLeg> = emptyList()
    if (sidName.isNotEmpty()) {
        sidWps = provider.resolveProcedureLegs(originIcao, sidName, "SID", originRwy, orig.lat, orig.lon)
        sidWps.forEach { wp ->
            waypoints.add(FlightWaypoint(wp.fixIdent, WpType.SID, wp.lat, wp.lon, 0, sidName, fixRole = wp.fixRole))
        }
    }

    // STAR
    var starWps: List<NavdataProvider.ResolvedLeg> = emptyList()
    if (starName.isNotEmpty()) {
        starWps = provider.resolveProcedureLegs(destIcao, starName, "STAR", destRwy, dest.lat, dest.lon)
    }

    // APPCH
    var appchWps: List<NavdataProvider.ResolvedLeg> = emptyList()
    if (appchName.isNotEmpty()) {
        appchWps = provider.resolveProcedureLegs(destIcao, appchName, "APPCH", destRwy, dest.lat, dest.lon)
    }

    // ── 航路计算 ──
    // 1. 定位航路起点（SID 末端）和终点（STAR 首端）
    val lastSid = sidWps.lastOrNull()
    // Without a SID the enroute search starts at the origin airport's reference point; without a
    // STAR it ends at the destination's.
    val enrStartLat = lastSid?.lat ?: orig.lat
    val enrStartLon = lastSid?.lon ?: orig.lon
    val firstStar = starWps.firstOrNull()
    val enrEndLat = firstStar?.lat ?: dest.lat
    val enrEndLon = firstStar?.lon ?: dest.lon

    // 2. 查询航路网络
    val allAirways = provider.queryAirways(
        Math.min(enrStartLat, enrEndLat) - 3.0, Math.max(enrStartLat, enrEndLat) + 3.0,
        Math.min(enrStartLon, enrEndLon) - 3.0, Math.max(enrStartLon, enrEndLon) + 3.0
    )

    // 3. 找 enroute 路径
    val pathfinder = AirwayPathfinder()
    pathfinder.setSegments(allAirways.map { AirwaySegment(it.fromIdent, it.toIdent, it.fromLat, it.fromLon, it.toLat, it.toLon, it.name) })
    val enrResult = pathfinder.findPath(
        lastSid?.fixIdent ?: originIcao, enrStartLat, enrStartLon,
        firstStar?.fixIdent ?: destIcao, enrEndLat, enrEndLon
    )
    // The first and last path points are dropped only when a SID or STAR exists and the point lies
    // within 1 nm of that procedure's end fix, so the joining fix is not listed twice.
    enrResult.points.forEachIndexed { i, pt ->
        // 跳过航路起点（已被 SID 末端覆盖）
        if (i == 0 && sidWps.isNotEmpty() && AirwayPathfinder.haversineNm(pt.lat, pt.lon, enrStartLat, enrStartLon) < 1.0) return@forEachIndexed
        // 跳过航路终点（将被 STAR 首端覆盖）
        if (i == enrResult.points.size - 1 && starWps.isNotEmpty() && AirwayPathfinder.haversineNm(pt.lat, pt.lon, enrEndLat, enrEndLon) < 1.0) return@forEachIndexed
        // Only enroute points carry the cruise altitude; procedure fixes are stored with altitude
        // 0.
        waypoints.add(FlightWaypoint(pt.ident, WpType.ENROUTE, pt.lat, pt.lon, cruiseAlt, pt.airwayName))
    }

    // STAR
    starWps.forEach { wp ->
        waypoints.add(FlightWaypoint(wp.fixIdent, WpType.STAR, wp.lat, wp.lon, 0, starName, fixRole = wp.fixRole))
    }

    // APPCH
    appchWps.forEach { wp ->
        waypoints.add(FlightWaypoint(wp.fixIdent, WpType.APPROACH, wp.lat, wp.lon, 0, appchName, fixRole = wp.fixRole))
    }

    // 目的地机场 RWY
    val destRwyCoord = if (destRwy.isNotEmpty()) {
        provider.queryRunways(destIcao).find { it.ident == destRwy }?.let { it.lat to it.lon }
    } else null
    waypoints.add(FlightWaypoint(destIcao, WpType.DESTINATION,
        destRwyCoord?.first ?: dest.lat, destRwyCoord?.second ?: dest.lon, dest.elevation))

    // HOLD 航点的航向取目的地跑道航向
    if (destRwy.isNotEmpty()) {
        val rwy = provider.queryRunways(destIcao).find { it.ident == destRwy }
        val rwyHdg = rwy?.heading ?: 0.0
        // A heading of 0.0 means no runway match or no heading, so HOLD fixes keep their own
        // heading.
        if (rwyHdg != 0.0) {
            for (i in waypoints.indices) {
                if (waypoints[i].fixRole == "HOLD") {
                    waypoints[i] = waypoints[i].copy(heading = rwyHdg)
                }
            }
        }
    }

    // 3. 计算 dist / bearing / cumDist
    var cumDist = 0.0
    // The first waypoint keeps its default dist and bearing; each later one holds the leg from its
    // predecessor. Legs of 10 and 25 nm give cumDist 10 then 35, and 35 is returned as the total.
    for (i in 1 until waypoints.size) {
        val prev = waypoints[i - 1]
        val cur = waypoints[i]
        val dist = haversineNm(prev.lat, prev.lon, cur.lat, cur.lon)
        val bearing = bearingDeg(prev.lat, prev.lon, cur.lat, cur.lon)
        cumDist += dist
        waypoints[i] = cur.copy(dist = dist, bearing = bearing, cumDist = cumDist)
    }

    return PlanResultUi(originIcao, destIcao, waypoints, cumDist)
}
