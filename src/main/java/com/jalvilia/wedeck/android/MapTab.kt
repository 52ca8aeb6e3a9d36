/*
 * Renders the map screen: an osmdroid map wrapped by OsmMapCompose, with the local aircraft,
 * flight plan, SRP projection, agent aircraft, network pilots and ADS-B traffic pushed into an
 * OsmMapManager. The manager arrives asynchronously through onMapReady. Every overlay is therefore
 * driven by a LaunchedEffect keyed on mgr plus its data, so it runs once the manager exists and
 * again whenever its data or layer toggle changes. Layer toggles and the tile choice are copied
 * into file-level variables so they outlive the composable. Map callbacks choose between the
 * online navdata provider and the local database at call time.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalvilia.wedeck.android.map.LayerFilterSheet
import com.jalvilia.wedeck.android.map.LayerState
import com.jalvilia.wedeck.android.map.MapTileType
import com.jalvilia.wedeck.android.map.OsmMapCompose
import com.jalvilia.wedeck.android.map.OsmMapManager
import com.jalvilia.wedeck.android.map.SrpOverlay
import com.jalvilia.wedeck.android.map.currentMapType
import com.jalvilia.wedeck.android.map.setMapTileSource
import com.jalvilia.wedeck.android.navdata.AirportDetail
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import com.jalvilia.wedeck.android.plan.FlightPlanOverlay
import com.jalvilia.wedeck.android.plan.PlanResultUi
import com.jalvilia.wedeck.android.plan.WpType
import com.jalvilia.wedeck.shared.bridge.BridgeServer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

// 图层开关在切换 tab 后保留 (同 currentMapType)
internal var savedLayerState = LayerState()

/**
 * Label shown on the tile button and on each menu item; the when covers every MapTileType entry.
 */
private val MapTileType.label: String
    get() = when (this) {
        MapTileType.Dark -> "深色"
        MapTileType.Light -> "浅色"
        MapTileType.Street -> "街道"
        MapTileType.Satellite -> "卫星"
    }

// 导航符号: 深色/卫星底图用深色配色; 高德瓦片 (GCJ-02) 需要偏移
private fun MapTileType.darkNav() = this == MapTileType.Dark || this == MapTileType.Satellite
private fun MapTileType.gcj() = this == MapTileType.Street || this == MapTileType.Satellite

/** WpType → FlightPlanOverlay 的类型字符串 */
private fun WpType.overlayType(): String = when (this) {
    // Maps each plan waypoint kind to the short type string that FlightPlanOverlay.PlanWaypoint
    // takes; used when the plan effect converts waypoints.
    WpType.ORIGIN -> "ORIG"
    WpType.DESTINATION -> "DEST"
    WpType.SID -> "SID"
    WpType.STAR -> "STAR"
    WpType.APPROACH -> "APP"
    WpType.ENROUTE -> "ENR"
}

/**
 * 地图 tab: OsmMapCompose + 本机/计划/Agent/联飞/ADS-B 图层, 底图切换, 图层筛选, 长按最近查询, 机场详情.
 */
@Composable
fun MapTab(
    context: Context,
    isConnected: Boolean,
    aircraft: SimulatorConnection.AircraftInfo,
    plan: PlanResultUi,
    nav: NavdataProvider,
    agents: Map<String, BridgeServer.RemoteAircraft>,
    conn: SimulatorConnection,
    onlineNav: OnlineNavProvider,
    useOnlineNavFlow: StateFlow<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // Null until onMapReady fires. Every effect below returns early while it is null and reruns
    // once it is set, because mgr is one of its keys.
    var mgr by remember { mutableStateOf<OsmMapManager?>(null) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Seeded from the file-level savedLayerState and currentMapType, so a freshly composed MapTab
    // shows the choices made before the tab was left.
    var layers by remember { mutableStateOf(savedLayerState) }
    var tileType by remember { mutableStateOf(currentMapType) }
    var showLayerSheet by remember { mutableStateOf(false) }
    var showTileMenu by remember { mutableStateOf(false) }
    var onlineStatus by remember { mutableStateOf("") }
    var airportDetail by remember { mutableStateOf<AirportDetail?>(null) }
    var nearest by remember { mutableStateOf<List<NavdataProvider.NearestResult>?>(null) }
    // A plain remembered set, not Compose state: it records which agent ids were last drawn, so
    // the agent effect can remove the ones that disappeared without triggering recomposition.
    val shownAgents = remember { mutableSetOf<String>() }

    val useOnline by useOnlineNavFlow.collectAsState()
    val onlineAllowed by onlineNav.enabledFlow.collectAsState()
    // Online navdata is used only when the user's switch and the provider's own enabled flag are
    // both true.
    val online = useOnline && onlineAllowed
    // The callbacks registered once in onMapReady read onlineNow, so they see the current online
    // value rather than the one captured when the map became ready.
    val onlineNow by rememberUpdatedState(online)
    val data by conn.aircraftData.collectAsState()
    val pilots by conn.networkPilots.collectAsState()
    val adsb by conn.adsbAircraft.collectAsState()
    val navStatus by onlineNav.status.collectAsState()

    // 视口变化: 在线 bbox 请求 + ADS-B 视口
    fun viewMoved() {
        // Does nothing until the MapView exists. After that, each scroll or zoom re-requests
        // online data for the view and sends the visible bounds to the ADS-B feed.
        val mv = mapView ?: return
        mgr?.triggerOnlineBbox()
        val bb = mv.boundingBox
        conn.updateAdsbViewport(bb.latSouth, bb.latNorth, bb.lonWest, bb.lonEast)
    }

    // 懒创建的交通图层也要带上当前的显示开关与配色
    fun syncOverlays(m: OsmMapManager) {
        m.updateLayerVisibility(layers)
        m.setNavDarkMode(tileType.darkNav())
    }

    fun applyLayers(s: LayerState) {
        // Only changes to the network-pilot and ADS-B toggles start or stop feeds; other toggles
        // reach the map through the layers effect. Turning ADS-B on also calls viewMoved, so the
        // feed gets a viewport right away instead of on the next pan.
        val old = layers
        layers = s
        savedLayerState = s
        if (s.showNetworkPilots != old.showNetworkPilots) {
            if (s.showNetworkPilots) conn.startFlightMap() else conn.stopFlightMap()
        }
        if (s.showAdsb != old.showAdsb) {
            if (s.showAdsb) { conn.startAdsb(); viewMoved() } else conn.stopAdsb()
        }
    }

    fun applyTile(t: MapTileType) {
        // Keeps the navaid styling in step with the new tiles; the mgr calls are skipped while the
        // manager is not ready yet.
        tileType = t
        setMapTileSource(mapView, t)
        mgr?.setNavDarkMode(t.darkNav())
        mgr?.setNavGcjOffset(t.gcj())
    }

    Box(Modifier.fillMaxSize()) {
        OsmMapCompose(
            modifier = Modifier.fillMaxSize().clipToBounds().testTag("map"),
            navdataDbPath = remember { NavdataProvider.ensureDatabase(context) },
            onlineNav = onlineNav,
            navScope = scope,
            onMapViewCreated = { mv ->
                mapView = mv
                mv.addMapListener(object : MapListener {
                    override fun onScroll(event: ScrollEvent?): Boolean { viewMoved(); return false }
                    override fun onZoom(event: ZoomEvent?): Boolean { viewMoved(); return false }
                })
            },
            onMapReady = { m ->
                m.onOnlineNavStatus = { onlineStatus = it }
                m.setOnAirportClicked { icao ->
                    if (onlineNow) {
                        // The online lookup is asynchronous. The handler is replaced on every
                        // click and posts its result back through scope.launch, so the callback
                        // installed by the latest click is the one that receives the answer.
                        onlineNav.onAirportInfoReady = { d -> scope.launch { airportDetail = d } }
                        m.fetchAirportDetailOnline(icao)
                    } else {
                        // The offline lookup is synchronous against the local database; a null
                        // result leaves the detail card hidden.
                        airportDetail = nav.queryAirportDetail(icao)
                    }
                }
                m.onMapLongPress = { lat, lon ->
                    if (onlineNow) {
                        // On the online path the SRP point and the list appear only when results
                        // arrive; the offline path below does both at once.
                        onlineNav.onNearestResults = { r ->
                            scope.launch { m.showSrpPoint(lat, lon, r); nearest = r }
                        }
                        onlineNav.nearestSearchOnline(lat, lon, 50.0, 20)
                    } else {
                        val r = nav.nearestSearch(lat, lon)
                        m.showSrpPoint(lat, lon, r)
                        nearest = r
                    }
                }
                mgr = m
            },
        )

        // Reapplies layer visibility and nav colouring when the manager appears or any toggle
        // changes.
        LaunchedEffect(mgr, layers) { mgr?.let { syncOverlays(it) } }

        LaunchedEffect(mgr, online) {
            val m = mgr ?: return@LaunchedEffect
            // Switching online on also requests data for the current view immediately instead of
            // waiting for a map move.
            if (online) { m.enableOnlineNav(onlineNav, scope); m.triggerOnlineBbox() } else m.disableOnlineNav()
        }

        // 本机
        LaunchedEffect(mgr, data) {
            // Reruns on every new aircraftData value, pushing position, true heading, ground
            // state, altitude and speeds to the own-ship marker.
            mgr?.updateAircraft(data.lat, data.lon, data.headingTrue, data.onGround,
                data.altIndicated, data.groundSpeed, data.verticalSpeed)
        }

        // 飞行计划 (无航点时清除)
        LaunchedEffect(mgr, plan) {
            val m = mgr ?: return@LaunchedEffect
            // An empty waypoint list clears the overlay. Otherwise each waypoint becomes a
            // PlanWaypoint carrying its ident, fix role and heading alongside the mapped type
            // string.
            if (plan.waypoints.isEmpty()) m.clearFlightPlan()
            else m.setFlightPlan(plan.waypoints.map {
                FlightPlanOverlay.PlanWaypoint(it.lat, it.lon, it.ident, it.type.overlayType(), it.fixRole, it.heading)
            })
        }

        // SRP 航段投影
        LaunchedEffect(mgr, plan, data, layers.showSrp) {
            val m = mgr ?: return@LaunchedEffect
            // A projection needs at least one leg, so fewer than two waypoints, or the SRP toggle
            // being off, clears it. Keying on data makes it follow the aircraft's position and
            // ground speed.
            if (layers.showSrp && plan.waypoints.size >= 2) {
                m.updateSrpProjection(plan.waypoints.map { SrpOverlay.RoutePoint(it.lat, it.lon, it.ident) },
                    data.lat, data.lon, data.groundSpeed)
            } else m.clearSrpProjection()
        }

        // Agent 飞机
        LaunchedEffect(mgr, agents, layers.showAircraft) {
            val m = mgr ?: return@LaunchedEffect
            // Diffs against the ids drawn last time. For example, shown {A, B} with visible {B, C}
            // removes A, updates B and C, then records {B, C}. Turning showAircraft off makes
            // visible empty, so every drawn agent is removed.
            val visible = if (layers.showAircraft) agents else emptyMap()
            (shownAgents - visible.keys).forEach { m.removeAgentAircraft(it) }
            visible.forEach { (id, ac) ->
                m.updateAgentAircraft(id, ac.callsign, ac.lat, ac.lon, ac.heading, ac.alt, ac.groundSpeed, ac.verticalSpeed)
            }
            shownAgents.clear(); shownAgents.addAll(visible.keys)
        }

        // 联飞机组 + ADS-B
        LaunchedEffect(mgr, pilots, layers.showNetworkPilots) {
            val m = mgr ?: return@LaunchedEffect
            // syncOverlays follows each update so a newly created traffic layer picks up the
            // current toggles and colouring. An empty list or a disabled toggle clears the layer
            // instead.
            if (layers.showNetworkPilots && pilots.isNotEmpty()) { m.updateNetworkPilots(pilots); syncOverlays(m) }
            else m.clearNetworkPilots()
        }
        LaunchedEffect(mgr, adsb, layers.showAdsb) {
            val m = mgr ?: return@LaunchedEffect
            if (layers.showAdsb && adsb.isNotEmpty()) { m.updateAdsbAircraft(adsb); syncOverlays(m) }
            else m.clearAdsbAircraft()
        }

        // 状态文字
        Column(Modifier.align(Alignment.TopStart).padding(8.dp)
            .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(6.dp)).padding(6.dp)) {
            val style = MaterialTheme.typography.labelMedium.copy(color = Color.White)
            // onlineStatus stays empty until the manager reports a status; until then the
            // provider's status text stands in.
            if (online) Text(onlineStatus.ifEmpty { "⏳ 在线导航 $navStatus" }, style = style)
            Text(if (isConnected) "${aircraft.alt}  ${aircraft.speed}  ${aircraft.heading}" else "模拟器未连接", style = style)
        }

        // 右上: 底图 / 图层 / 跟随
        Column(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Box {
                FilledTonalButton(onClick = { showTileMenu = true }) { Text("底图: ${tileType.label}") }
                DropdownMenu(expanded = showTileMenu, onDismissRequest = { showTileMenu = false }) {
                    // Lists every tile type; choosing one closes the menu before applying it.
                    MapTileType.entries.forEach { t ->
                        DropdownMenuItem(text = { Text(t.label) }, onClick = { showTileMenu = false; applyTile(t) })
                    }
                }
            }
            FilledTonalButton(onClick = { showLayerSheet = true }) { Text("图层") }
            FilledTonalButton(onClick = { mgr?.followAircraft() }) { Text("跟随") }
        }

        // 下方: 最近查询结果 / 机场详情
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp)) {
            // Closing the nearest list also clears the SRP point drawn for the long press.
            nearest?.let { list ->
                InfoCard("最近 (${list.size})", onClose = { nearest = null; mgr?.clearSrp() }) {
                    list.forEach { r ->
                        val freq = if (r.frequency > 0) "  ${r.frequency}" else ""
                        Text("${r.ident}  ${r.type}  ${"%.1f".format(r.distanceNm)}nm  ${r.bearing.toInt()}°$freq",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            airportDetail?.let { d ->
                InfoCard("${d.icao} ${d.name}", onClose = { airportDetail = null }) {
                    val small = MaterialTheme.typography.bodySmall
                    // The tower frequency is appended only when positive.
                    Text("标高 ${d.elevation} ft" + if (d.towerFreq > 0) "  塔台 ${d.towerFreq}" else "", style = small)
                    d.runways.forEach { Text("RWY ${it.name}  ${it.lengthFt} ft  ${it.heading.toInt()}°  ${it.surface}", style = small) }
                    d.frequencies.forEach { Text("${it.type}  ${it.frequency}  ${it.name}", style = small) }
                }
            }
        }
    }

    // Confirming routes through applyLayers, which updates both the remembered layers and
    // savedLayerState and starts or stops the traffic feeds.
    if (showLayerSheet) {
        LayerFilterSheet(layerState = layers, onDismiss = { showLayerSheet = false }, onConfirm = { applyLayers(it) })
    }
}

@Composable
private fun InfoCard(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // The title row sits inside the scrolling column, so content taller than 220 dp scrolls
        // the title and close button along with it.
        Column(Modifier.padding(8.dp).heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                TextButton(onClick = onClose) { Text("关闭") }
            }
            content()
        }
    }
}
