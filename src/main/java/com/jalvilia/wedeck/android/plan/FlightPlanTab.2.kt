package com.jalvilia.wedeck.android.plan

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
    var computing by remember { mutableStateOf(false) }
    var onlineStatus by remember { mutableStateOf("") }
    val sidListState = rememberLazyListState()
    val starListState = rememberLazyListState()
    val appchListState = rememberLazyListState()
    // Each list scrolls to bring the current selection into view when either the selection or the
    // list changes. A blank or absent selection leaves the scroll position alone.
    LaunchedEffect(selectedSid, sidNames) { if (selectedSid.isNotEmpty()) { val idx = sidNames.indexOf(selectedSid); if (idx >= 0) sidListState.scrollToItem(idx) } }
    LaunchedEffect(selectedStar, starNames) { if (selectedStar.isNotEmpty()) { val idx = starNames.indexOf(selectedStar); if (idx >= 0) starListState.scrollToItem(idx) } }
    LaunchedEffect(selectedAppch, appchNames) { if (selectedAppch.isNotEmpty()) { val idx = appchNames.indexOf(selectedAppch); if (idx >= 0) appchListState.scrollToItem(idx) } }

    // With no online provider there is no flow to collect, so a remembered false state stands in
    // and every branch below takes the local provider path.
    val useOnline by onlineNav?.enabledFlow?.collectAsState() ?: remember { mutableStateOf(false) }
    val currentOnlineNav = onlineNav
    // The online callbacks are registered once per provider, so they read the fields and runways
    // through these updated-state holders to see current values rather than those from the
    // composition that registered them.
    val currentOriginText by rememberUpdatedState(originText)
    val currentDestText by rememberUpdatedState(destText)
    val currentOriginRwy by rememberUpdatedState(selectedOriginRwy)
    val currentDestRwy by rememberUpdatedState(selectedDestRwy)
    // Runway headings from online nav data, keyed by runway ident
    val runwayHeadingOffsetMap = remember { mutableMapOf<String, Double>() }
    // Register callbacks whenever onlineNav changes
    LaunchedEffect(currentOnlineNav) {
        // The callbacks are replaced only when the provider instance changes. Lambdas captured
        // here, including the parent change handlers, come from the composition that ran this
        // effect.
        currentOnlineNav?.setOnRunwaysReady { icao, rwys ->
            val currentOrigin = currentOriginText.text.trim().uppercase()
            val currentDest = currentDestText.text.trim().uppercase()
            // Each entry pairs the ident used for selection with a display label. For example,
            // ident 09L, heading 92 and length 11000 give ("09L", "09L 92° (11000ft)").
            val rwyData = rwys.map { it.ident to "${it.ident} ${it.heading}° (${it.lengthFt}ft)" }
            if (icao == currentOrigin) {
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
                runwayHeadingOffsetMap.clear()
                // Only destination runways fill this map, because the route callback looks up
                // headings by the destination runway alone.
                rwys.forEach { rwy -> runwayHeadingOffsetMap[rwy.ident] = rwy.heading.toDouble() }
            }
        }
        currentOnlineNav?.setOnProceduresReady { icao, type, procs ->
            val currentOrigin = currentOriginText.text.trim().uppercase()
            val currentDest = currentDestText.text.trim().uppercase()
            // Filter procedures by selected runway to avoid showing SIDs for other runways
            val rwyForType = when (type) {
                "SID" -> currentOriginRwy
                "STAR", "APPCH" -> currentDestRwy
                else -> ""
            }
            // A type other than SID, STAR or APPCH is filtered with an empty runway and then
            // matches none of the branches below, so it changes nothing.
            val filteredProcs = filterProceduresByRunway(procs, rwyForType)
            val names = filteredProcs
            if (type == "SID" && icao == currentOrigin) {
                onSidNamesChange(names)
                // An empty result keeps the current selection. A non-empty result clears a
                // selection that is not among the new names.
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
        currentOnlineNav?.setOnRouteReady { route ->
            val wpList = mutableListOf<FlightWaypoint>()
            // Waypoint order is origin, departure, enroute, arrival, approach, destination. The
            // distance loop depends on this order. Origin and destination are always present, so
            // the loop runs at least once.
            wpList.add(FlightWaypoint(route.origin, WpType.ORIGIN, route.originLat, route.originLon))
            route.departure.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.SID, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            route.enroute.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.ENROUTE, it.lat, it.lon, airway = it.airway)) }
            route.arrival.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.STAR, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            route.approach.forEach { wpList.add(FlightWaypoint(it.fixIdent, WpType.APPROACH, it.lat, it.lon, it.altitude, it.airway, fixRole = it.fixRole)) }
            wpList.add(FlightWaypoint(route.destination, WpType.DESTINATION, route.destLat, route.destLon))
            var cumDist = 0.0
            // Index 0 keeps its default leg values. Each later point gets the leg from its
            // predecessor and a running total. For example, legs of 12.0 and 30.5 nm give cumDist
            // values of 12.0 and 42.5, and the last cumDist becomes the plan total.
            for (i in 1 until wpList.size) {
                val prev = wpList[i - 1]
                val curr = wpList[i]
                val seg = haversineNm(prev.lat, prev.lon, curr.lat, curr.lon)
                val hdg = bearingDeg(prev.lat, prev.lon, curr.lat, curr.lon)
                cumDist += seg
                wpList[i] = curr.copy(segDist = seg, segHdg = hdg, cumDist = cumDist)
            }
            // Fill hdgAtFix for HOLD waypoints using runway heading
            val destRwyHeading: Double
            // A destination runway that is missing from the map falls back to 0.0.
            run { val h = runwayHeadingOffsetMap[currentDestRwy]; destRwyHeading = h ?: 0.0 }
            // Zero is treated as "no heading", so a runway whose stored heading is exactly 0 also
            // leaves the hold fixes without a heading.
            if (destRwyHeading != 0.0) {
                for (i in wpList.indices) {
                    if (wpList[i].fixRole == "HOLD") {
                        wpList[i] = wpList[i].copy(hdgAtFix = destRwyHeading)
                    }
                }
            }
            // The total is the sum of all legs, which is the cumulative value at the destination.
            val planFinal = PlanResultUi(route.origin, route.destination, wpList, cumDist)
            onPlanResultChange(planFinal)
            onPlanComputed(planFinal)
            // Clearing the flag here re-enables the plan button once the asynchronous route
            // arrives.
            computing = false
        }
        // An error also clears the flag, so a failed request does not leave the button disabled.
        currentOnlineNav?.setOnError { msg -> onlineStatus = msg; computing = false }
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceContainerLow).padding(horizontal = 6.dp)) {
        Text("机场选择", modifier = Modifier.padding(top = 4.dp, bottom = 2.dp), style = MaterialTheme.typography.titleSmall)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Departure column
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("出发", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(value = originText, onValueChange = onOriginTextChange,
                        modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFF2A2A2A), RoundedCornerShape(4.dp)).border(1.dp, Color(0xFF555555), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFFE0E0E0), fontSize = 14.sp),
                        decorationBox = { inner -> Box(contentAlignment = Alignment.CenterStart) { if (originText.text.isEmpty()) Text("ICAO", color = Color(0xFF666666), fontSize = 14.sp); inner() } })
                    Spacer(Modifier.width(4.dp))
                    Button(onClick = {
                        // Load runways for the entered origin airport
                        val icao = originText.text.trim().uppercase()
                        if (useOnline && currentOnlineNav != null) {
                            // The online result arrives later through setOnRunwaysReady, which
                            // resets the same selections again once the list is in.
                            currentOnlineNav.fetchRunways(icao)
                        } else {
                            onOriginRunwaysChange(provider.queryRunways(icao).map { it.ident to "${it.ident} ${it.heading}° (${it.lengthFt}ft)" })
                        }
                        onOriginRwyChange("")
                        onSidNamesChange(emptyList())
                        onSidChange("")
                    }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("机场") }
                }
                if (originRunways.isNotEmpty()) {
                    Text("跑道", style = MaterialTheme.typography.labelSmall)
                    @OptIn(ExperimentalLayoutApi::class)
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        originRunways.forEach { (ident, _) ->
                            FilterChip(selected = ident == selectedOriginRwy, onClick = {
                                val newRwy = if (ident == selectedOriginRwy) "" else ident
                                onOriginRwyChange(newRwy)
                                // When runway selected, fetch SIDs filtered by this runway
                                if (newRwy.isNotEmpty()) {
                                    if (useOnline && currentOnlineNav != null) {
                                        currentOnlineNav.fetchProcedures(originText.text.trim().uppercase(), "SID", newRwy)
                                    } else {
                                        // Names are de-duplicated because several procedure
                                        // records can share one name, and each name should appear
                                        // as only one chip.
                                        onSidNamesChange(provider.queryProcedures(originText.text.trim().uppercase(), "SID", newRwy).map { it.name }.distinct())
                                    }
                                    // Any earlier SID belonged to the previous runway, so it is
                                    // cleared whether the list arrives now or later.
                                    onSidChange("")
                                } else {
                                    onSidNamesChange(emptyList()); onSidChange("")
                                }
                            }, label = { Text(ident) }, modifier = Modifier.height(24.dp))
                        }
                    }
                }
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
                Text("到达", style = MaterialTheme.typography.labelMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(value = destText, onValueChange = onDestTextChange,
                        modifier = Modifier.weight(1f).height(40.dp).background(Color(0xFF2A2A2A), RoundedCornerShape(4.dp)).border(1.dp, Color(0xFF555555), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp),
                        singleLine = true,
                        textStyle = androidx.compose.ui.text.TextStyle(color = Color(0xFFE0E0E0), fontSize = 14.sp),
                        decorationBox = { inner -> Box(contentAlignment = Alignment.CenterStart) { if (destText.text.isEmpty()) Text("ICAO", color = Color(0xFF666666), fontSize = 14.sp); inner() } })
                    Spacer(Modifier.width(4.dp))
                    Button(onClick = {
                        // Load runways for the entered destination airport
                        val icao = destText.text.trim().uppercase()
                        if (useOnline && currentOnlineNav != null) {
                            currentOnlineNav.fetchRunways(icao)
                        } else {
                            onDestRunwaysChange(provider.queryRunways(icao).map { it.ident to "${it.ident} ${it.heading}° (${it.lengthFt}ft)" })
                        }
                        onDestRwyChange("")
                        onStarNamesChange(emptyList()); onAppchNamesChange(emptyList()); onStarChange(""); onAppchChange("")
                    }, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("机场") }
                }
                if (destRunways.isNotEmpty()) {
                    Text("跑道", style = MaterialTheme.typography.labelSmall)
                    @OptIn(ExperimentalLayoutApi::class)
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        destRunways.forEach { (ident, _) ->
                            FilterChip(selected = ident == selectedDestRwy, onClick = {
                                val newRwy = if (ident == selectedDestRwy) "" else ident
                                onDestRwyChange(newRwy)
                                // When runway selected, fetch STARs and APPCHs filtered by this runway
                                if (newRwy.isNotEmpty()) {
                                    if (useOnline && currentOnlineNav != null) {
                                        val icao = destText.text.trim().uppercase()
                                        // The two fetches are answered separately through
                                        // setOnProceduresReady, each tagged with its own type, so
                                        // the STAR and APPCH lists can fill in either order.
                                        currentOnlineNav.fetchProcedures(icao, "STAR", newRwy)
                                        currentOnlineNav.fetchProcedures(icao, "APPCH", newRwy)
                                    } else {
                                        onStarNamesChange(provider.queryProcedures(destText.text.trim().uppercase(), "STAR", newRwy).map { it.name }.distinct())
                                        // On the offline path both lists are filled at once from
                                        // the local provider, with duplicate names removed.
                                        onAppchNamesChange(provider.queryProcedures(destText.text.trim().uppercase(), "APPCH", newRwy).map { it.name }.distinct())
                                    }
                                    // STAR and APPCH choices are runway-specific, so both are
                                    // reset on any runway change.
                                    onStarChange(""); onAppchChange("")
                                } else {
                                    onStarNamesChange(emptyList()); onAppchNamesChange(emptyList()); onStarChange(""); onAppchChange("")
                                }
                            }, label = { Text(ident) }, modifier = Modifier.height(24.dp))
                        }
                    }
                }
                if (starNames.isNotEmpty()) {
                    Text("进场 STAR", style = MaterialTheme.typography.labelSmall)
                    LazyColumn(modifier = Modifier.heightIn(min = 0.dp, max = 100.dp), state = starListState) {
                        items(starNames) { star ->
                            FilterChip(selected = star == selectedStar, onClick = { onStarChange(star) }, label = { Text(star) })
                        }
                    }
                }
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
        if (onlineStatus.isNotEmpty()) {
            Text(onlineStatus, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
        }
        Spacer(Modifier.height(2.dp))

        Button(onClick = {
            computing = true
            onlineStatus = ""
            if (useOnline && currentOnlineNav != null) {
                currentOnlineNav.computeRoute(originText.text, destText.text, selectedOriginRwy, selectedSid, selectedDestRwy, selectedStar, selectedAppch)
            } else {
                // Without an online provider the flag is cleared at once, so the button never
                // stays disabled.
                computing = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !computing) {
            // The label shows the in-progress state first, then whether the online planner will be
            // used.
            Text(if (computing) "规划中..." else if (useOnline) "在线规划航路" else "规划航路")
        }

        if (planResult != null) {
            Spacer(Modifier.height(2.dp))
            // The total is shown to one decimal place, next to the waypoint count, which includes
            // origin and destination.
            Text("总距离: ${"%.1f".format(planResult.totalDistanceNm)} nm  航路点: ${planResult.waypoints.size}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            LazyColumn(modifier = Modifier.heightIn(min = 0.dp, max = 200.dp).padding(top = 2.dp, bottom = 0.dp)) {
                items(planResult.waypoints) { wp -> Text(wp.toString()) }
            }
        }
    }
}
