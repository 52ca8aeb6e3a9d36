/*
 * Lets the user pick origin and destination airports, runways and SID, STAR and approach
 * procedures, then builds a flight plan and shows it as a list of waypoints. Nearly all selections
 * and lists live in the caller, which passes them in as values and gets changes back through the
 * on…Change callbacks. With the online provider turned on, the fetch calls return at once and
 * their results come back later through the onRunwaysReady, onProceduresReady, onRouteReady and
 * onError callbacks that FlightPlanTab installs. Otherwise planRouteAction runs planRoute
 * synchronously against NavdataProvider and AirwayPathfinder. Both paths put the waypoints in
 * origin, SID, enroute, STAR, approach and destination order, then fill in leg distance, bearing,
 * running distance and the heading of HOLD fixes.
 */
package com.jalvilia.wedeck.android.plan

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// flight planning operation modes
enum class PlanMode { NORMAL, VFR, RTB, DIVERSION }

// Selected procedures for a flight plan
data class SelectedProcedures(
    val sid: String? = null,
    val transition: String? = null,
    val star: String? = null,
    val arrivalTransition: String? = null,
    val approach: String? = null,
)

// Pending regeneration: the generated fixes and the departure/destination types.
private data class PendingRegenerate(
    val generated: List<FixOption>,
    val depType: String?,
    val destType: String?,
)

// Waypoint at a position with optional name and cruising altitude
data class CurrentPositionWaypoint(
    val lat: Double,
    val lon: Double,
    val name: String = "",
    val cruisingAltFt: String = "",
)

/**
 * Great-circle distance by the haversine formula. Worked example: two points one degree of
 * latitude apart on the same meridian give dLat ≈ 0.017453 rad and a ≈ 7.615e-5, so the central
 * angle is about 0.017453 rad and the result is about 60.04.
 */
private fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    /**
     * R is the sphere radius that turns the central angle into a length, so the result is in R's
     * unit.
     */
    val R = 3440.0647948164146
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    /**
     * a is the haversine of the central angle. Mathematically it stays between 0 for identical
     * points and 1 for antipodal points.
     */
    val a = Math.sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2).pow(2)
    /**
     * The atan2(sqrt(a), sqrt(1 - a)) form stays accurate for very short legs as well as
     * near-antipodal ones.
     */
    return 2 * R * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * Initial great-circle bearing from point 1 toward point 2, in degrees clockwise from north. Along
 * the equator (lat1 = lat2 = 0) with lon2 greater than lon1, x is 0 and y is positive, so the
 * result is 90. With the same longitude and lat2 greater than lat1, y is 0, so the result is 0.
 */
private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLon = Math.toRadians(lon2 - lon1)
    val y = sin(dLon) * cos(Math.toRadians(lat2))
    val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
            sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
    // atan2 returns a value in (-180, 180]. Adding 360 and then taking % 360 maps it into [0,
    // 360), so a raw -90 (due west) becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

/** Filter procedures by runway: "30R" matches only 30R, not 30L.
 * A procedure for a base runway (no L/R suffix, e.g. "30" or "30C") matches any filter with the same number.
 * A "/B" procedure matches any filter with the same number.
 * Procedures without a runway always match. */
internal fun filterProceduresByRunway(
    procs: List<OnlineNavProvider.ProcedureData>,
    rwyFilter: String,
): List<String> {
    // An empty filter skips all runway matching and returns every procedure name, each once, in
    // first-seen order.
    if (rwyFilter.isEmpty()) return procs.map { it.name }.distinct()
    // Extract numeric base from filter: "30R" → "30", "13L" → "13"
    val filterBase = rwyFilter.takeWhile { it.isDigit() }
    val filterHasDir = rwyFilter.isNotEmpty() && (rwyFilter.last() == 'L' || rwyFilter.last() == 'R')
    // A set is used because one procedure name can appear under several runway entries, and it
    // must be collected only once.
    val matched = mutableSetOf<String>()
    for (p in procs) {
        // Procedures without a runway are left out here and added unconditionally by the second
        // loop below.
        if (p.runway.isEmpty()) continue
        // The leading digits of the procedure's runway, so "30R", "30L", "30C" and "30B" all have
        // base "30".
        val procBase = p.runway.takeWhile { it.isDigit() }
        // True only when a suffix exists and that suffix is L or R. "30C" and "30B" count as
        // direction-less, so they fall under the base-number rule.
        val procHasDir = p.runway.length > procBase.length && (p.runway.last() == 'L' || p.runway.last() == 'R')
        // Checks only the final character, so any runway string ending in 'B' counts as
        // bidirectional.
        val isBidirectional = p.runway.last() == 'B'
        // "/B" procs match any filter with the same runway number
        val sameBidirectional = isBidirectional && procBase == filterBase
        // Trace with filter "30R": a "30R" procedure matches exactly, "30" and "30C" match through
        // the base rule, "30B" matches through both the bidirectional and base rules, "30L" fails
        // every clause, and "12" fails on its base. With a filter that has no leading digits,
        // filterBase is empty, so any direction-less runway that also has no leading digits
        // matches.
        val match =
            // Exact match
            p.runway == rwyFilter ||
                // Bidirectional /B: same number → always visible
                sameBidirectional ||
                // Base of proc without L/R: matches any filter at same number
                (!procHasDir && procBase == filterBase)
        // A name that matches through any one of its runway entries is kept, even if other entries
        // with the same name do not match.
        if (match) matched.add(p.name)
    }
    // Procedures without runway → always visible
    for (p in procs) if (p.runway.isEmpty()) matched.add(p.name)
    // Filtering the original list, rather than returning the set, keeps the provider's order.
    // distinct then leaves each name once.
    return procs.filter { it.name in matched }.map { it.name }.distinct()
}

/** Parse altitude string: "4000ft" → 4000, "10000" → 10000. */
private fun parseAlt(s: String): Int {
    // Only the exact spellings "ft" and "FT" are removed, so "4000Ft" stays unparsable. Any input
    // that is still not a plain integer, such as "FL350", becomes 0.
    val cleaned = s.replace("ft", "").replace("FT", "").trim()
    return cleaned.toIntOrNull() ?: 0
}

/**
 * Draws the planning tab from hoisted state. It owns only the busy flag, the online status text,
 * the three procedure-list scroll states and the destination runway heading map. Every selection
 * change goes back to the caller, which re-renders this composable with the new values.
 */
@Composable
fun FlightPlanTab(
    provider: NavdataProvider,
    onlineNav: OnlineNavProvider? = null,
    originText: TextFieldValue, destText: TextFieldValue,
    selectedOriginRwy: String, selectedDestRwy: String,
    selectedSid: String, selectedStar: String, selectedAppch: String,
    planResult: PlanResultUi?,
    originRunways: List<Pair<String, String>>,
    destRunways: List<Pair<String, String>>,
    sidNames: List<String>, starNames: List<String>, appchNames: List<String>,
    onOriginTextChange: (TextFieldValue) -> Unit,
    onDestTextChange: (TextFieldValue) -> Unit,
    onOriginRwyChange: (String) -> Unit,
    onDestRwyChange: (String) -> Unit,
    onSidChange: (String) -> Unit,
    onStarChange: (String) -> Unit,
    onAppchChange: (String) -> Unit,
    onPlanResultChange: (PlanResultUi) -> Unit,
    onOriginRunwaysChange: (List<Pair<String, String>>) -> Unit,
    onDestRunwaysChange: (List<Pair<String, String>>) -> Unit,
    onSidNamesChange: (List<String>) -> Unit,
    onStarNamesChange: (List<String>) -> Unit,
    onAppchNamesChange: (List<String>) -> Unit,
    onPlanComputed: (PlanResultUi) -> Unit,
) {
    // Kept as a MutableState object, not only as a delegate, so planRouteAction can set it from
    // outside. While it is true the plan button is disabled. The local path, onRouteReady or
    // onError sets it back to false.
    val computingState = remember { mutableStateOf(false) }
    var computing by computingState
    // Holds the last online error message. planRouteAction clears it at the start of each plan,
    // and it is shown only while non-empty.
    val onlineStatusState = remember { mutableStateOf("") }
    var onlineStatus by onlineStatusState
    // Each procedure list gets its own scroll state, so each one can be scrolled to its own
    // selection independently.
    val sidListState = rememberLazyListState()
    val starListState = rememberLazyListState()
    val appchListState = rememberLazyListState()
    // Whenever the selection or its list changes, the list scrolls to the selected item. An empty
    // selection, or one missing from the list (indexOf is -1), leaves the scroll position alone.
    // The next two effects do the same for STAR and APPCH.
    LaunchedEffect(selectedSid, sidNames) { if (selectedSid.isNotEmpty()) { val idx = sidNames.indexOf(selectedSid); if (idx >= 0) sidListState.scrollToItem(idx) } }
    LaunchedEffect(selectedStar, starNames) { if (selectedStar.isNotEmpty()) { val idx = starNames.indexOf(selectedStar); if (idx >= 0) starListState.scrollToItem(idx) } }
    LaunchedEffect(selectedAppch, appchNames) { if (selectedAppch.isNotEmpty()) { val idx = appchNames.indexOf(selectedAppch); if (idx >= 0) appchListState.scrollToItem(idx) } }

    // Without an online provider, this falls back to a remembered constant false. useOnline is
    // then always a State<Boolean> that can be handed to planRouteAction.
    val useOnlineState = onlineNav?.enabledFlow?.collectAsState() ?: remember { mutableStateOf(false) }
    val useOnline by useOnlineState
    val currentOnlineNav = onlineNav
    // The callbacks installed below outlive this composition. rememberUpdatedState lets them read
    // the latest text and runway instead of the values from when they were set. Without it,
    // results would be checked against an ICAO code that may no longer be entered.
    val currentOriginText by rememberUpdatedState(originText)
    val currentDestText by rememberUpdatedState(destText)
    val currentOriginRwy by rememberUpdatedState(selectedOriginRwy)
    val currentDestRwy by rememberUpdatedState(selectedDestRwy)
    // Runway headings from online nav data, keyed by runway ident
    val runwayHeadingMap = remember { mutableMapOf<String, Double>() }
    // Register callbacks whenever onlineNav changes
    LaunchedEffect(currentOnlineNav) {
        // Runway results are accepted only for an airport still typed into one of the fields,
        // after trimming and uppercasing. If the same ICAO is both origin and destination, both
        // sides are updated. Results for any other code are dropped.
        currentOnlineNav?.onRunwaysReady = { icao, rwys ->
            val currentOrigin = currentOriginText.text.trim().uppercase()
            val currentDest = currentDestText.text.trim().uppercase()
            val rwyData = rwys.map { it.ident to "${it.ident} ${it.heading}° (${it.lengthFt}ft)" }
            if (icao == currentOrigin) {
                // New runways invalidate the old runway choice and the procedures tied to it, so
                // the runway, the SID list and the SID selection are reset together.
                onOriginRunwaysChange(rwyData)
                // Reset runway selection and procedure list in parent
                onOriginRwyChange("")
                onSidNamesChange(emptyList())
                onSidChange("")
            }
            if (icao == currentDest) {
                onDestRunwaysChange(rwyData)
                // Reset runway selection and procedure lists in parent
                onDestRwyChange("")
                onStarNamesChange(emptyList()); onAppchNamesChange(emptyList()); onStarChange(""); onAppchChange("")
                // Rebuild the runway heading map from online nav data
                runwayHeadingMap.clear()
                // The map is cleared before refilling, so headings from the previous destination
                // cannot leak in. It is filled only for the destination, because onRouteReady
                // reads it only for the destination runway.
                rwys.forEach { rwy -> runwayHeadingMap[rwy.ident] = rwy.heading.toDouble() }
            }
        }
        // The incoming list is filtered again with filterProceduresByRunway against the runway
        // selected now. A type other than SID, STAR or APPCH gets an empty filter and matches none
        // of the branches below, so it is dropped.
        currentOnlineNav?.onProceduresReady = { icao, type, procs ->
            val currentOrigin = currentOriginText.text.trim().uppercase()
            val currentDest = currentDestText.text.trim().uppercase()
            // Filter procedures by selected runway to avoid showing SIDs for other runways
            val rwyForType = when (type) {
                "SID" -> currentOriginRwy
                "STAR", "APPCH" -> currentDestRwy
                else -> ""
            }
            val names = filterProceduresByRunway(procs, rwyForType)
            if (type == "SID" && icao == currentOrigin) {
                // The list is always replaced. The selection is cleared only when the new list is
                // non-empty and does not contain it, so an empty result leaves the old selection
                // in place.
                onSidNamesChange(names)
                if (names.isNotEmpty() && selectedSid !in names) onSidChange("")
            }
            if (type == "STAR" && icao == currentDest) {
                onStarNamesChange(names)
                if (names.isNotEmpty() && selectedStar !in names) onStarChange("")
            }
            if (type == "APPCH" && icao == currentDest) {
                onAppchNamesChange(names)
                if (names.isNotEmpty() && selectedAppch !in names) onAppchChange("")
            }
        }
        // Builds the online route in fixed order: origin, departure fixes as SID, enroute, arrival
        // as STAR, approach, then destination. Enroute fixes carry no altitude, while procedure
        // fixes keep their altitude and fix role.
        currentOnlineNav?.onRouteReady = { route ->
            val wpList = mutableListOf<FlightWaypoint>()
            wpList.add(FlightWaypoint(route.origin, WpType.ORIGIN, route.originLat, route.originLon))
            route.departure.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.SID, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            route.enroute.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.ENROUTE, it.lat, it.lon, airway = it.airway)) }
            route.arrival.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.STAR, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            route.approach.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.APPROACH, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            wpList.add(FlightWaypoint(route.destination, WpType.DESTINATION, route.destLat, route.destLon))
            var cumDist = 0.0
            for (i in 1 until wpList.size) {
                // The loop starts at 1, so the origin keeps its default distance fields. For
                // example, legs of 10 nm and 25 nm give cumDist values of 10 and 35, and a total
                // of 35.
                val prev = wpList[i - 1]
                val curr = wpList[i]
                val dist = haversineNm(prev.lat, prev.lon, curr.lat, curr.lon)
                val bearing = bearingDeg(prev.lat, prev.lon, curr.lat, curr.lon)
                cumDist += dist
                wpList[i] = curr.copy(distFromPrev = dist, bearing = bearing, cumDist = cumDist)
            }
            // Fill heading for HOLD waypoints using runway heading
            // A destination runway that is missing from the map falls back to 0.0.
            val destRwyHeading = runwayHeadingMap[currentDestRwy] ?: 0.0
            if (destRwyHeading != 0.0) {
                // Only fixes with role "HOLD" get a heading. A destination runway heading of
                // exactly 0.0 is treated the same as a missing runway, so HOLD fixes are left
                // unchanged.
                for (i in wpList.indices) {
                    if (wpList[i].fixRole == "HOLD") {
                        wpList[i] = wpList[i].copy(heading = destRwyHeading)
                    }
                }
            }
            val planFinal = PlanResultUi(route.origin, route.destination, wpList, cumDist)
            onPlanResultChange(planFinal)
            onPlanComputed(planFinal)
            computing = false
        }
        // An error only records the message and releases the busy flag. The previous plan, lists
        // and selections stay as they were.
        currentOnlineNav?.onError = { msg -> onlineStatus = msg; computing = false }
    }

    // The layout, from top to bottom: a title, two equal-width columns (departure and arrival),
    // the status line, the plan button and the result list.
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerLow).padding(horizontal = 6.dp)) {
        Text("机场选择", modifier = Modifier.padding(top = 4.dp, bottom = 2.dp), style = MaterialTheme.typography.titleSmall)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Departure column
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("出发", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field's text is hoisted, so every keystroke goes through
                    // onOriginTextChange. The decoration box draws an ICAO placeholder underneath
                    // the inner field while the text is empty.
                    BasicTextField(value = originText, onValueChange = onOriginTextChange,
                        modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFF2A2A2A), RoundedCornerShape(4.dp)).border(1.dp, Color(0xFF555555), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFFE0E0E0), fontSize = 14.sp),
                        decorationBox = { inner -> Box(contentAlignment = Alignment.CenterStart) { if (originText.text.isEmpty()) Text("ICAO", color = Color(0xFF666666), fontSize = 14.sp); inner() } })
                    Spacer(Modifier.width(4.dp))
                    // The online fetch is asynchronous, while the local query fills the list right
                    // away. Either way, the runway choice, the SID list and the SID selection are
                    // cleared at once, so no stale procedures stay visible while loading.
                    Button(onClick = {
                        // Load runways for the entered origin airport
                        val icao = originText.text.trim().uppercase()
                        if (useOnline && currentOnlineNav != null) {
                            // The online result arrives later through onRunwaysReady, which
                            // resets the same selections again once the list is in.
                            currentOnlineNav.fetchRunways(icao)
                        } else {
                            // Each pair is made of the ident and a label. The chips below use only
                            // the ident, both for display and for selection.
                            onOriginRunwaysChange(provider.queryRunways(icao).map { it.ident to "${it.ident} ${it.heading}° (${it.length}ft)" })
                        }
                        onOriginRwyChange("")
                        onSidNamesChange(emptyList())
                        onSidChange("")
                    }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("机场") }
                }
                // The runway chips appear only after a runway list has been loaded.
                if (originRunways.isNotEmpty()) {
                    Text("跑道", style = MaterialTheme.typography.labelSmall)
                    @OptIn(ExperimentalLayoutApi::class)
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Tapping the selected chip deselects it, which sets newRwy to empty and
                        // clears the SIDs. Tapping any other chip selects it and loads the SIDs
                        // for that runway.
                        originRunways.forEach { (ident, _) ->
                            FilterChip(selected = ident == selectedOriginRwy, onClick = {
                                val newRwy = if (ident == selectedOriginRwy) "" else ident
                                onOriginRwyChange(newRwy)
                                // When runway selected, fetch SIDs filtered by this runway
                                if (newRwy.isNotEmpty()) {
                                    if (useOnline && currentOnlineNav != null) {
                                        // The online reply arrives in onProceduresReady, which
                                        // filters it again against the origin runway selected at
                                        // that time.
                                        currentOnlineNav.fetchProcedures(originText.text.trim().uppercase(), "SID", newRwy)
                                    } else {
                                        // The local query can return the same name more than once,
                                        // so the names are deduplicated while keeping the query's
                                        // order.
                                        onSidNamesChange(provider.queryProcedures(originText.text.trim().uppercase(), "SID", newRwy).map { it.name }.distinct())
                                    }
                                    // A new runway means the previous SID may no longer apply, so
                                    // the selection is dropped.
                                    onSidChange("")
                                } else {
                                    onSidNamesChange(emptyList()); onSidChange("")
                                }
                            }, label = { Text(ident) }, modifier = Modifier.height(24.dp))
                        }
                    }
                }
                // The list is capped at 100 dp and scrolls beyond that. Tapping a chip always sets
                // that SID; tapping the selected one again does not clear it.
                if (sidNames.isNotEmpty()) {
                    Text("离场 SID", style = MaterialTheme.typography.labelSmall)
                    LazyColumn(modifier = Modifier.heightIn(max = 100.dp), state = sidListState) {
                        items(sidNames) { sid ->
                            FilterChip(selected = sid == selectedSid, onClick = { onSidChange(sid) }, label = { Text(sid) })
                        }
                    }
                }
            }

            // Arrival column
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The arrival column mirrors the departure column, except that each reset clears
                // the STAR and approach lists and selections together.
                Text("到达", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(value = destText, onValueChange = onDestTextChange,
                        modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFF2A2A2A), RoundedCornerShape(4.dp)).border(1.dp, Color(0xFF555555), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFFE0E0E0), fontSize = 14.sp),
                        decorationBox = { inner -> Box(contentAlignment = Alignment.CenterStart) { if (destText.text.isEmpty()) Text("ICAO", color = Color(0xFF666666), fontSize = 14.sp); inner() } })
                    Spacer(Modifier.width(4.dp))
                    // Behaves like the origin button, but clears four destination-side values plus
                    // the runway.
                    Button(onClick = {
                        // Load runways for the entered destination airport
                        val icao = destText.text.trim().uppercase()
                        if (useOnline && currentOnlineNav != null) {
                            // The reply comes back through onRunwaysReady, which also rebuilds the
                            // runway heading map.
                            currentOnlineNav.fetchRunways(icao)
                        } else {
                            // Runway pairs use the same ident-and-label format as the origin side.
                            onDestRunwaysChange(provider.queryRunways(icao).map { it.ident to "${it.ident} ${it.heading}° (${it.length}ft)" })
                        }
                        onDestRwyChange("")
                        onStarNamesChange(emptyList()); onAppchNamesChange(emptyList()); onStarChange(""); onAppchChange("")
                    }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("机场") }
                }
                if (destRunways.isNotEmpty()) {
                    Text("跑道", style = MaterialTheme.typography.labelSmall)
                    @OptIn(ExperimentalLayoutApi::class)
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // As with origin runways, tapping the selected chip again deselects it and
                        // empties both procedure lists.
                        destRunways.forEach { (ident, _) ->
                            FilterChip(selected = ident == selectedDestRwy, onClick = {
                                val newRwy = if (ident == selectedDestRwy) "" else ident
                                onDestRwyChange(newRwy)
                                // When runway selected, fetch STARs and APPCHs filtered by this runway
                                if (newRwy.isNotEmpty()) {
                                    if (useOnline && currentOnlineNav != null) {
                                        val icao = destText.text.trim().uppercase()
                                        // The two fetches are answered separately through
                                        // onProceduresReady, each tagged with its own type, so
                                        // the STAR and APPCH lists can fill in either order.
                                        currentOnlineNav.fetchProcedures(icao, "STAR", newRwy)
                                        // The reply to each fetch goes through the same
                                        // filter-and-replace logic in onProceduresReady.
                                        currentOnlineNav.fetchProcedures(icao, "APPCH", newRwy)
                                    } else {
                                        // The two local queries run one after the other on the
                                        // calling thread, and each list is deduplicated.
                                        onStarNamesChange(provider.queryProcedures(destText.text.trim().uppercase(), "STAR", newRwy).map { it.name }.distinct())
                                        onAppchNamesChange(provider.queryProcedures(destText.text.trim().uppercase(), "APPCH", newRwy).map { it.name }.distinct())
                                    }
                                    // Both procedure selections are dropped because they may not
                                    // belong to the newly chosen runway.
                                    onStarChange(""); onAppchChange("")
                                } else {
                                    onStarNamesChange(emptyList()); onAppchNamesChange(emptyList()); onStarChange(""); onAppchChange("")
                                }
                            }, label = { Text(ident) }, modifier = Modifier.height(24.dp))
                        }
                    }
                }
                // Same capped, non-toggling list as for SIDs, with its own scroll state so it can
                // be scrolled to the selected STAR.
                if (starNames.isNotEmpty()) {
                    Text("进场 STAR", style = MaterialTheme.typography.labelSmall)
                    LazyColumn(modifier = Modifier.heightIn(min = 0.dp, max = 100.dp), state = starListState) {
                        items(starNames) { star ->
                            FilterChip(selected = star == selectedStar, onClick = { onStarChange(star) }, label = { Text(star) })
                        }
                    }
                }
                // Approaches are picked independently of the STAR. Nothing here checks that the
                // two fit together.
                if (appchNames.isNotEmpty()) {
                    Text("进近 APPCH", style = MaterialTheme.typography.labelSmall)
                    LazyColumn(modifier = Modifier.heightIn(min = 0.dp, max = 100.dp), state = appchListState) {
                        items(appchNames) { a ->
                            FilterChip(selected = a == selectedAppch, onClick = { onAppchChange(a) }, label = { Text(a) })
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(2.dp))
        // An online error is shown in the theme's error color until the next plan attempt clears
        // it.
        if (onlineStatus.isNotEmpty()) {
            Text(onlineStatus, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
        Spacer(Modifier.height(2.dp))

        // The MutableState objects themselves are passed, not their values, so planRouteAction can
        // set the busy flag and status. The button stays disabled while computing, which prevents
        // a second plan from starting.
        Button(onClick = {
            planRouteAction(originText, destText, currentOnlineNav, selectedOriginRwy, selectedSid, selectedDestRwy,
                selectedStar, selectedAppch, provider, onPlanResultChange, onPlanComputed, computingState, onlineStatusState, useOnlineState)
        }, modifier = Modifier.fillMaxWidth(), enabled = !computing) {
            // The label checks computing first and useOnline second, giving three possible texts.
            Text(if (computing) "规划中..." else if (useOnline) "在线规划航路" else "规划航路")
        }

        // The summary shows the total distance to one decimal place and the waypoint count. Each
        // waypoint is then listed through its toString, in a list capped at 200 dp.
        if (planResult != null) {
            Spacer(Modifier.height(2.dp))
            Text("总距离: ${"%.1f".format(planResult.totalDistanceNm)} nm  航路点: ${planResult.waypoints.size}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            LazyColumn(modifier = Modifier.heightIn(min = 0.dp, max = 200.dp).padding(top = 2.dp, bottom = 0.dp)) {
                items(planResult.waypoints) { wp -> Text(wp.toString()) }
            }
        }
    }
}

/**
 * Loads origin runways much like the origin button does, but the local path reads
 * queryAirportDetail, whose runway entries use name and lengthFt. The online path clears nothing
 * here and leaves the reset to onRunwaysReady.
 */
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
    if (useOnline.value && currentOnlineNav != null) {
        currentOnlineNav.fetchRunways(icao)
    } else {
        // For an unknown airport it returns early, so the existing runway list, selection and SIDs
        // stay in place.
        val detail = provider.queryAirportDetail(icao) ?: return
        onOriginRunwaysChange(detail.runways.map {
            it.name to "${it.name} ${it.heading}° (${it.lengthFt}ft)"
        })
        onOriginRwyChange("")
        onSidNamesChange(emptyList())
        onSidChange("")
    }
}

/**
 * The destination counterpart of originRunwayLookup. Its local path also clears both the STAR and
 * approach lists and selections.
 */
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
        // Returns early without resetting anything when the airport detail is not found.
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

/**
 * Starts a plan from the current selections. Only 4-character ICAO codes are accepted. The online
 * path hands over to the provider and returns right away, while the local path computes the plan
 * and publishes it before returning.
 */
internal fun planRouteAction(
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
    // An input such as "KSF" (3 characters) makes the function return silently, with no status
    // message and the busy flag untouched.
    if (originIcao.length != 4 || destIcao.length != 4) return
    computing.value = true
    onlineStatus.value = ""
    // Logs both the flag being used and the provider's own enabled value.
    Log.i("PlanTab", "planRoute: useOnline=${useOnline.value} enabled=${currentOnlineNav?.enabled}")
    // Online, the busy flag stays true until onRouteReady or onError sets it back, so the plan
    // button stays disabled until one of them runs.
    if (useOnline.value && currentOnlineNav != null) {
        currentOnlineNav.fetchRoute(
            originIcao, destIcao, selectedOriginRwy, selectedSid,
            selectedDestRwy, selectedStar, selectedAppch
        )
        // 注意：此处不设置 computing=false
    } else {
        // Any exception is logged and swallowed: no status message is shown and the previous plan
        // stays displayed.
        try {
            // Every enroute fix gets the fixed cruise altitude of 35000.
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
        // This sits outside the try block, so the busy flag is released whether planning succeeded
        // or threw.
        computing.value = false
    }
}

/**
 * Builds a local plan in fixed order: origin, SID fixes, airway path, STAR fixes, approach fixes,
 * destination. It then sets HOLD headings and leg distances. STAR and approach legs are resolved
 * before the airway search, because the first STAR fix is where the enroute path must end.
 */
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
    // If either airport is unknown, the result is an empty plan with zero distance rather than an
    // exception. The caller still publishes it.
    val dest = provider.queryAirportDetail(destIcao)
        ?: return PlanResultUi(originIcao, destIcao, emptyList(), 0.0)

    // 2. 构建航路
    val waypoints = mutableListOf<FlightWaypoint>()

    // 起飞机场 RWY
    val origRwyCoord = if (originRwy.isNotEmpty()) {
        // When the chosen runway is found, its coordinates replace the airport's for the origin
        // waypoint. An unknown ident falls back to the airport position. The waypoint's altitude
        // field carries the airport elevation.
        provider.queryRunways(originIcao).find { it.ident == originRwy }?.let { it.lat to it.lon }
    } else null
    waypoints.add(FlightWaypoint(originIcao, WpType.ORIGIN,
        origRwyCoord?.first ?: orig.lat, origRwyCoord?.second ?: orig.lon, orig.elevation))

    // SID
    var sidWps: List<NavdataProvider.ResolvedLeg> = emptyList()
    if (sidName.isNotEmpty()) {
        // SID fixes are added straight away, with altitude 0. The procedure name goes into the
        // field where enroute fixes store their airway.
        sidWps = provider.resolveProcedureLegs(originIcao, sidName, "SID", originRwy, orig.lat, orig.lon)
        sidWps.forEach { wp ->
            waypoints.add(FlightWaypoint(wp.fixIdent, WpType.SID, wp.lat, wp.lon, 0, sidName, fixRole = wp.fixRole))
        }
    }

    // STAR
    var starWps: List<NavdataProvider.ResolvedLeg> = emptyList()
    if (starName.isNotEmpty()) {
        // The STAR is resolved now but appended only after the enroute fixes.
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
    // The enroute search starts at the last SID fix, or at the airport reference position when no
    // SID is chosen.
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
    // The airways come from a box around both endpoints, widened by 3 degrees on every side. For
    // example, endpoints at 40.0 and 42.5 degrees latitude query 37.0 to 45.5. A path that would
    // need segments outside this box cannot be found.
    pathfinder.setSegments(allAirways.map { AirwaySegment(it.fromIdent, it.toIdent, it.fromLat, it.fromLon, it.toLat, it.toLon, it.name) })
    // The endpoint idents fall back to the airport ICAO codes when there is no SID or STAR.
    val enrResult = pathfinder.findPath(
        lastSid?.fixIdent ?: originIcao, enrStartLat, enrStartLon,
        firstStar?.fixIdent ?: destIcao, enrEndLat, enrEndLon
    )
    // The path's first point is dropped when it lies within 1 nm of the last SID fix, and its last
    // point when within 1 nm of the first STAR fix, so the same place is not listed twice. A point
    // 0.3 nm away is skipped, while one 2 nm away is kept.
    enrResult.points.forEachIndexed { i, pt ->
        // 跳过航路起点（已被 SID 末端覆盖）
        if (i == 0 && sidWps.isNotEmpty() && AirwayPathfinder.haversineNm(pt.lat, pt.lon, enrStartLat, enrStartLon) < 1.0) return@forEachIndexed
        // 跳过航路终点（将被 STAR 首端覆盖）
        if (i == enrResult.points.size - 1 && starWps.isNotEmpty() && AirwayPathfinder.haversineNm(pt.lat, pt.lon, enrEndLat, enrEndLon) < 1.0) return@forEachIndexed
        // Enroute fixes carry the cruise altitude and the name of the airway they were reached by.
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
        // The destination waypoint uses the same runway-or-airport coordinate fallback as the
        // origin, with the airport elevation as its altitude.
        provider.queryRunways(destIcao).find { it.ident == destRwy }?.let { it.lat to it.lon }
    } else null
    waypoints.add(FlightWaypoint(destIcao, WpType.DESTINATION,
        destRwyCoord?.first ?: dest.lat, destRwyCoord?.second ?: dest.lon, dest.elevation))

    // HOLD 航点的航向取目的地跑道航向
    if (destRwy.isNotEmpty()) {
        // The runway list is queried again for its heading. A missing runway or a heading of 0.0
        // leaves all HOLD fixes unchanged.
        val rwy = provider.queryRunways(destIcao).find { it.ident == destRwy }
        val rwyHdg = rwy?.heading ?: 0.0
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
    // This runs after every waypoint is placed, so each leg is measured between its final
    // neighbors. Index 0 keeps its default values.
    for (i in 1 until waypoints.size) {
        val prev = waypoints[i - 1]
        val cur = waypoints[i]
        val dist = haversineNm(prev.lat, prev.lon, cur.lat, cur.lon)
        val bearing = bearingDeg(prev.lat, prev.lon, cur.lat, cur.lon)
        cumDist += dist
        waypoints[i] = cur.copy(distFromPrev = dist, bearing = bearing, cumDist = cumDist)
    }

    // The total equals the last running distance, so a plan with a single waypoint reports 0.
    return PlanResultUi(originIcao, destIcao, waypoints, cumDist)
}
