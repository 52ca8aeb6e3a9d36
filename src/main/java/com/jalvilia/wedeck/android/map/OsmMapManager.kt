/*
 * Wraps one osmdroid MapView and owns its layers: a long-press hook, the own-ship marker with
 * trail, speed vector and data block, agent radar, offline or online navdata, flight plan, SRP
 * marks and projection, network pilots and ADS-B traffic. Update methods store new data on the
 * matching overlay, creating it on first use, then invalidate the map. One gcjOffset flag is
 * shared by all layers and given to each overlay at creation; positions stay WGS84 until
 * Gcj02.plot runs at placement or draw time. Online navdata flows from triggerOnlineBbox to the
 * provider, whose lastBboxCount flow drives convertAndPush. Zoom and centre persist in
 * SharedPreferences.
 */
package com.jalvilia.wedeck.android.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

import com.jalvilia.wedeck.android.navdata.NavdataOverlay
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import com.jalvilia.wedeck.android.plan.FlightPlanOverlay
import com.jalvilia.wedeck.android.traffic.AdsbAircraft
import com.jalvilia.wedeck.android.traffic.NetworkPilot

import kotlinx.coroutines.launch

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * OSM mapView 管理器 — 管理所有 OSM 图层:
 *   - 机位标记 + 自机轨迹
 *   - 导航栈 (Navdata / Online API / Flight Plan)
 *   - Agent 雷达 + SRP 搜索
 *   - 网络飞行员 + ADS-B
 *   - 图层可见性控制
 */
class OsmMapManager(private val mapView: MapView) {

  // Nav overlays & providers
  private var navdataOverlay: NavdataOverlay? = null
  /**
   * Set only when the offline database opened; returned by getNavProvider and closed in onDestroy.
   */
  private var navdataProvider: NavdataProvider? = null
  /**
   * Non-null only between enableOnlineNav and disableOnlineNav; triggerOnlineBbox and
   * fetchAirportDetailOnline check it first.
   */
  private var onlineNavProvider: OnlineNavProvider? = null
  private var flightPlanOverlay: FlightPlanOverlay? = null

  // Traffic overlays
  private var networkPilotOverlay: NetworkPilotOverlay? = null
  private var adsbOverlay: AdsbOverlay? = null
  /**
   * Own-ship positions as (lat, lon) in WGS84, oldest first; appended by updateAircraft and read
   * by OwnshipOverlay on every draw.
   */
  private val localTrackHistory = mutableListOf<Pair<Double, Double>>()
  private val MAX_LOCAL_TRACK = 120
  /**
   * Last own-ship state in WGS84, read each frame by OwnshipOverlay; a position of exactly (0, 0)
   * means nothing received yet and suppresses all own-ship drawing.
   */
  private var ownLat = 0.0
  private var ownLon = 0.0
  private var ownHeading = 0.0
  private var ownAlt = 0.0
  private var ownGs = 0.0
  private var ownVs = 0.0
  private var ownOnGround = false

  // Aircraft marker
  private var aircraftMarker: Marker? = null
  /**
   * Holds the position after Gcj02.plot, so followAircraft can animate to it without converting
   * again.
   */
  private var lastPoint: GeoPoint? = null

  // Density for text scaling
  private val density = mapView.context.resources.displayMetrics.density
  /**
   * Shared text shrink factor, passed to the agent, pilot and ADS-B overlays and multiplied into
   * own-ship text sizes and padding so all tags match.
   */
  private val tagScale = 0.8f

  // Layer visibility flags
  var ownCallsign = ""
  var showOwnTracks = true
  var showOwnDataBlock = true
  var showOwnSpeedVector = true

  // ── Map callbacks ──
  /** Long-press callback: receives (lat, lon) of the pressed map point. */
  var onMapLongPress: ((Double, Double) -> Unit)? = null

  /** Online nav status text callback. */
  var onOnlineNavStatus: ((String) -> Unit)? = null

  /**
   * The saved view is applied before the map listener is registered, so restoring it does not
   * immediately trigger saveMapPosition.
   */
  init {
    mapView.setMultiTouchControls(true)
    mapView.setBuiltInZoomControls(true)
    // Restore last map position from SharedPreferences
    val mapPrefs = mapView.context.getSharedPreferences("wedeck_layers", Context.MODE_PRIVATE)
    // Defaults apply only when nothing was saved. Values are stored as Float, so a restored centre
    // keeps about seven significant digits.
    val savedZoom = mapPrefs.getFloat("map_zoom", 14f)
    val savedLat = mapPrefs.getFloat("map_lat", 40.07f).toDouble()
    val savedLon = mapPrefs.getFloat("map_lon", 116.59f).toDouble()
    mapView.controller.setZoom(savedZoom.toDouble())
    mapView.controller.setCenter(GeoPoint(savedLat, savedLon))

    // Long-press → callback
    mapView.overlays.add(0, object : org.osmdroid.views.overlay.Overlay() {
      override fun onLongPress(e: android.view.MotionEvent, mapView: MapView): Boolean {
        // The coordinates come straight from the projection, in the base map's own frame; no Gcj02
        // conversion is applied before the callback.
        val wgs = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint
        onMapLongPress?.invoke(wgs.latitude, wgs.longitude)
        // Returning true marks the long press as consumed.
        return true
      }
    })

    // Own-ship map overlay
    mapView.overlays.add(OwnshipOverlay())

    // Save position on scroll/zoom
    mapView.addMapListener(object : org.osmdroid.events.MapListener {
      override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean { saveMapPosition(); return true }
      override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean { saveMapPosition(); return true }
    })
  }

  /**
   * Key of the last bbox sent to the provider; compared and replaced by triggerOnlineBbox.
   */
  private var lastBboxKey = ""

  // Agent radar overlay
  private val agentRadarOverlay: AgentRadarOverlay = AgentRadarOverlay(density, tagScale).also {
    // Property initialisers and init blocks run in declaration order, so this overlay is appended
    // right after OwnshipOverlay and draws above it.
    mapView.overlays.add(it)
  }

  /**
   * Runs on every scroll or zoom event. apply() writes asynchronously, and any exception is
   * swallowed so a failed save never interrupts map interaction.
   */
  private fun saveMapPosition() {
    try {
      val center = mapView.mapCenter
      val prefs = mapView.context.getSharedPreferences("wedeck_layers", Context.MODE_PRIVATE)
      prefs.edit()
        .putFloat("map_zoom", mapView.zoomLevelDouble.toFloat())
        .putFloat("map_lat", center.latitude.toFloat())
        .putFloat("map_lon", center.longitude.toFloat())
        .apply()
    } catch (_: Exception) {}
  }

  fun setOnAirportClicked(listener: ((String) -> Unit)?) {
    // Reaches the navdata overlay only if initNavdata already ran; before that the listener is
    // dropped without being kept.
    navdataOverlay?.onAirportClicked = listener
  }

  // ── 飞行计划叠加 (FlightPlanOverlay → OSM MapView) ──

  fun setFlightPlan(waypoints: List<FlightPlanOverlay.PlanWaypoint>) {
    // Created lazily with the current gcjOffset, because setNavGcjOffset only updates overlays
    // that already exist.
    if (flightPlanOverlay == null) {
      flightPlanOverlay = FlightPlanOverlay(density).apply { needsGcjOffset = gcjOffset }
      mapView.overlays.add(flightPlanOverlay)
    }
    // Replaces the whole list; an empty list still leaves the overlay attached, and only
    // clearFlightPlan removes it.
    flightPlanOverlay?.waypoints = waypoints
    mapView.invalidate()
  }

  fun clearFlightPlan() {
    flightPlanOverlay?.let { mapView.overlays.remove(it) }
    // Nulling the field makes the next setFlightPlan build and append a fresh overlay.
    flightPlanOverlay = null
    mapView.invalidate()
  }

  fun clearAllTrails() {
    // Clears the own-ship trail and network pilot trails only; agent and ADS-B overlays are not
    // touched.
    localTrackHistory.clear()
    networkPilotOverlay?.clearTrails()
    mapView.invalidate()
  }

  // ── Navdata 导航图层 (NavdataOverlay + NavdataProvider → OSM MapView) ──

  fun initNavdata(dbPath: String, onlineNav: OnlineNavProvider? = null, scope: kotlinx.coroutines.CoroutineScope? = null): Boolean {
    // NavdataOverlay 始终加入, 即使离线数据库打不开
    navdataOverlay = NavdataOverlay(density).also {
      // Appended after the own-ship and agent overlays, so navdata is drawn above them.
      mapView.overlays.add(it)
    }
    // 尝试打开离线数据库 (可选, 失败不影响在线模式)
    val provider = NavdataProvider(dbPath)
    // This result is also what initNavdata returns; on failure the provider is discarded without
    // being stored.
    val dbOk = provider.open()
    if (dbOk) {
      navdataProvider = provider
      navdataOverlay?.setProvider(provider)
    }
    // 在线导航已启用时订阅
    if (onlineNav != null && scope != null && onlineNav.enabled) {
      // Online mode starts only when the caller passes both a provider and a scope and the
      // provider reports enabled.
      enableOnlineNav(onlineNav, scope)
      // 立即渲染已加载的数据
      if (onlineNav.lastBboxCount.value > 0) {
        convertAndPush(onlineNav)
      }
      // 触发初始 bbox 请求 (post 到主线程队列)
      mapView.post { triggerOnlineBbox() }
    }
    // Returns false when the database failed to open even if online mode was started.
    mapView.invalidate()
    return dbOk
  }

  // 在线 bbox 数据监听协程
  private var onlineNavJob: kotlinx.coroutines.Job? = null

  /**
   * Dark mode reaches only the navdata and ADS-B overlays.
   */
  fun setNavDarkMode(dark: Boolean) {
    navdataOverlay?.isDark = dark
    adsbOverlay?.isDark = dark
    mapView.invalidate()
  }

  /**
   * Defaults to true; read by every Gcj02.plot call in this class and copied into each overlay
   * when it is created.
   */
  private var gcjOffset = true

  /** GCJ02 偏移启停 (navdata, own ship, SRP, agents, plan and traffic alike). */
  fun setNavGcjOffset(needs: Boolean) {
    // Overlays built later read gcjOffset at creation, so the setting survives clear-and-recreate
    // cycles.
    gcjOffset = needs
    navdataOverlay?.needsGcjOffset = needs
    // The agent radar always exists, so it is updated directly rather than through a null check.
    agentRadarOverlay.setGcjOffset(needs)
    flightPlanOverlay?.needsGcjOffset = needs
    srpProjectionOverlay?.needsGcjOffset = needs
    networkPilotOverlay?.needsGcjOffset = needs
    adsbOverlay?.needsGcjOffset = needs
    mapView.invalidate()
  }

  /**
   * Returns at once when navdata was never initialised, so in that case the traffic flags below
   * are not applied either.
   */
  fun updateLayerVisibility(state: LayerState) {
    val nav = navdataOverlay ?: return
    var needInvalidate = false
    // Each navdata flag is written only when it differs, and any change sets needInvalidate.
    if (nav.showAirports != state.showAirports) { nav.showAirports = state.showAirports; needInvalidate = true }
    if (nav.showRunways != state.showRunways) { nav.showRunways = state.showRunways; needInvalidate = true }
    if (nav.showVorDme != state.showVorDme) { nav.showVorDme = state.showVorDme; needInvalidate = true }
    if (nav.showNdb != state.showNdb) { nav.showNdb = state.showNdb; needInvalidate = true }
    if (nav.showWaypoints != state.showWaypoints) { nav.showWaypoints = state.showWaypoints; needInvalidate = true }
    if (nav.showWaypointsTerminal != state.showWaypointsTerminal) { nav.showWaypointsTerminal = state.showWaypointsTerminal; needInvalidate = true }
    if (nav.showAirwaysHigh != state.showAirwaysHigh) { nav.showAirwaysHigh = state.showAirwaysHigh; needInvalidate = true }
    if (nav.showAirwaysLow != state.showAirwaysLow) { nav.showAirwaysLow = state.showAirwaysLow; needInvalidate = true }
    if (nav.showIls != state.showIls) { nav.showIls = state.showIls; needInvalidate = true }
    if (nav.showAirspaces != state.showAirspaces) { nav.showAirspaces = state.showAirspaces; needInvalidate = true }
    // Traffic display (applies to own-ship + agents + network pilots)
    agentRadarOverlay.showTracks = state.showTracks
    agentRadarOverlay.showDataBlocks = state.showDataBlocks
    agentRadarOverlay.showSpeedVectors = state.showSpeedVectors
    showOwnTracks = state.showTracks
    showOwnDataBlock = state.showDataBlocks
    showOwnSpeedVector = state.showSpeedVectors
    // Sync to network pilot + ADS-B overlays
    networkPilotOverlay?.showSpeedVector = state.showSpeedVectors
    networkPilotOverlay?.showDataBlock = state.showDataBlocks
    networkPilotOverlay?.showTrack = state.showTracks
    // ADS-B receives the speed-vector and data-block flags but no track flag.
    adsbOverlay?.showSpeedVector = state.showSpeedVectors
    adsbOverlay?.showDataBlock = state.showDataBlocks
    // Only navdata flag changes request a redraw; traffic flags take effect on the next redraw
    // triggered elsewhere.
    if (needInvalidate) {
      android.util.Log.d("OsmMapManager", "Layer visibility changed, invalidating map")
      // postInvalidate queues the redraw through the view's message queue, so it can be called
      // from a non-UI thread.
      mapView.postInvalidate()
    }
  }

  fun getNavProvider(): NavdataProvider? = navdataProvider

  /** 启用在线模式: 订阅 bbox 数据 → 转换为 NavdataOverlay 格式 */
  fun enableOnlineNav(provider: OnlineNavProvider, scope: kotlinx.coroutines.CoroutineScope) {
    // Tearing down the previous session first keeps at most one collecting job alive.
    disableOnlineNav()
    onlineNavProvider = provider
    navdataOverlay?.useOnline = true
    // 监听 bbox 数据变化 → 转换为 NavdataOverlay 格式并渲染
    onlineNavJob = scope.launch(kotlinx.coroutines.Dispatchers.Main) {
      provider.lastBboxCount.collect { count ->
        if (count > 0) convertAndPush(provider)
      }
    }
  }

  /** 关闭在线模式 */
  fun disableOnlineNav() {
    // After cancelling, all online lists and airspaces are emptied so no online features from the
    // old session stay drawn.
    onlineNavJob?.cancel()
    onlineNavJob = null
    onlineNavProvider = null
    navdataOverlay?.useOnline = false
    navdataOverlay?.setOnlineData(emptyList(), emptyList(), emptyList(), emptyList())
    navdataOverlay?.onlineAirspaces = emptyList()
  }

  /** Online: fetch detail instead of local DB */
  fun fetchAirportDetailOnline(icao: String) {
    android.util.Log.d("OsmMapMgr", "fetchAirportDetailOnline called: $icao")
    val prov = onlineNavProvider
    if (prov != null) {
      // Replaces any earlier callback on the provider, so only this manager's handler receives the
      // detail; the redraw is scheduled 200 ms later through the view's queue.
      prov.onAirportDetailReady = { detail ->
        android.util.Log.d("OsmMapMgr", "detailReady icao=${detail.icao} nodes=${detail.taxiwayNodes.size}")
        navdataOverlay?.setAirportDetail(detail)
        mapView.postInvalidateDelayed(200)
      }
      prov.fetchAirportDetail(icao)
    } else {
      android.util.Log.w("OsmMapMgr", "fetchAirportDetailOnline: onlineNavProvider is null")
    }
  }

  /** 在线模式下触发当前视口 bbox 请求 */
  fun triggerOnlineBbox() {
    // Does nothing outside online mode.
    val prov = onlineNavProvider ?: return
    val bb = mapView.boundingBox
    // The key rounds each edge to 0.01° and the zoom to an integer, so only moves under about a
    // kilometre at the same zoom send no request; the 0.05° margin below still covers them.
    val key = String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f,%.2f,%d",
      bb.latSouth, bb.latNorth, bb.lonWest, bb.lonEast, mapView.zoomLevelDouble.toInt())
    // Example: a south edge of 10.1234 and 10.1249 both format to "10.12", and zoom 12.7 becomes
    // 12, so those two views share a key.
    if (key == lastBboxKey) return   // skip if bbox unchanged (zoom/pan noise)
    lastBboxKey = key
    // Each edge is widened by 0.05°: a view from 10.00 to 10.20 latitude requests 9.95 to 10.25.
    // Arguments go south, west, north, east, then integer zoom.
    val pad = 0.05
    prov.requestBbox(
      bb.latSouth - pad, bb.lonWest - pad, bb.latNorth + pad, bb.lonEast + pad,
      mapView.zoomLevelDouble.toInt()
    )
  }

  // 最近一次自动请求详情的机场
  private var lastDiagramIcao: String? = null

  /**
   * Four-list form passes empty runway and airspace lists to the shared implementation.
   */
  private fun convertAndPush(
    airportData: List<OnlineNavProvider.AirportData>,
    navaidData: List<OnlineNavProvider.NavaidData>,
    waypointData: List<OnlineNavProvider.WaypointData>,
    airwayData: List<OnlineNavProvider.AirwayData>
  ) = convertAndPushImpl(airportData, navaidData, waypointData, airwayData, emptyList(), emptyList())

  /** 在线 AirportData → NavdataProvider.Airport 转换 + 联网状态更新. 自动含 runway + airspace 图层. */
  private fun convertAndPush(provider: OnlineNavProvider) {
    // Reads the current value of each of the provider's six bbox lists and forwards them in that
    // order.
    convertAndPushImpl(
      provider.airportsInBounds.value, provider.navaidsInBounds.value,
      provider.waypointsInBounds.value, provider.airwaysInBounds.value,
      provider.runwaysInBounds.value, provider.airspacesInBounds.value
    )
  }

  private fun convertAndPushImpl(
    airportData: List<OnlineNavProvider.AirportData?>,
    navaidData: List<OnlineNavProvider.NavaidData?>,
    waypointData: List<OnlineNavProvider.WaypointData?>,
    airwayData: List<OnlineNavProvider.AirwayData?>,
    runwayData: List<OnlineNavProvider.RunwayData?>,
    airspaceData: List<OnlineNavProvider.AirspaceData?>
  ) {
    // The status is posted before the overlay check, so the UI gets it even without a navdata
    // overlay. The text counts only airports, navaids and waypoints while totalCount includes all
    // six lists, so zero airports with three airspaces still shows the ✅ line.
    val totalCount = airportData.size + navaidData.size + waypointData.size + airwayData.size + runwayData.size + airspaceData.size
    val mapStr = if (totalCount > 0) "✅ 在线 ${airportData.size}机场 ${navaidData.size}台 ${waypointData.size}点" else "⏳ 在线等待数据..."
    onOnlineNavStatus?.invoke(mapStr)

    // Nothing below runs until initNavdata has created the overlay.
    val nav = navdataOverlay ?: return

    // Convert API data to local NavdataProvider.* types (null entries skipped)
    val airports = airportData.mapNotNull { a ->
      if (a == null) null
      else NavdataProvider.Airport(a.icao, a.name, a.lat, a.lon, a.elevation, a.hasTower, a.runwayCount, null, emptyList())
    }
    // Fields map one to one; null entries are dropped by mapNotNull.
    val navaids = navaidData.mapNotNull { n ->
      if (n == null) null
      else NavdataProvider.Navaid(n.ident, n.type, n.lat, n.lon, n.freq, n.rangeNm, n.hasDme, n.isVortac, n.dmeOnly, n.ilsHeading, n.ilsWidth, n.ilsHasGs)
    }
    val wps = waypointData.mapNotNull { w ->
      if (w == null) null
      else NavdataProvider.Waypoint(w.ident, w.lat, w.lon, null, w.airportIdent)
    }
    // Every online airway segment is typed "HIGH", whatever its source.
    val airways = airwayData.mapNotNull { a ->
      if (a == null) null
      else NavdataProvider.AirwaySegment(a.name, "HIGH", a.fromIdent, a.toIdent, a.fromLat, a.fromLon, a.toLat, a.toLon)
    }

    // Assign runways to airports by spatial proximity (within ~0.2°)
    val rwyMap = LinkedHashMap<String, MutableList<NavdataProvider.Runway>>()
    // Each runway goes to the first airport in list order within 0.04 squared degrees, not
    // necessarily the nearest. Example: dlat 0.1, dlon 0.15 gives 0.0325 and is kept; dlat 0.2,
    // dlon 0.05 gives 0.0425 and is skipped. Longitude is not scaled by latitude, and runways with
    // no airport in range are dropped.
    for (r in runwayData) {
      if (r == null) continue
      // Built with an empty airport ident and 0 in the fourth field; the break below means each
      // runway object is attached to one airport at most.
      val rw = NavdataProvider.Runway("", r.ident, r.lengthFt, 0, r.heading.toDouble(), r.lat, r.lon, r.surface)
      for (ap in airports) {
        val dlat = ap.lat - r.lat; val dlon = ap.lon - r.lon
        if (dlat * dlat + dlon * dlon < 0.04) {   // ~0.2°
          rwyMap.getOrPut(ap.icao) { mutableListOf() }.add(rw)
          break
        }
      }
    }
    // Airports with no matched runway get an empty list; airports sharing an ICAO code read the
    // same runway list from the map.
    val airportsWithRwys = airports.map { ap ->
      ap.copy(runways = rwyMap[ap.icao] ?: emptyList())
    }
    val airspaces = airspaceData.mapNotNull { a ->
      if (a == null) null
      else NavdataProvider.Airspace(a.name, a.type, a.bottomAlt, a.topAlt, parseBoundary(a.boundary))
    }
    // The overlay's online data is replaced wholesale on each push, not merged.
    nav.setOnlineData(airportsWithRwys, navaids, wps, airways)
    nav.onlineAirspaces = airspaces
    mapView.invalidate()

    // Auto-fetch detail for nearest airport to map center
    if (airportsWithRwys.isNotEmpty()) {
      // Ties keep the first airport in list order, since only a strictly smaller distance replaces
      // the current pick.
      val centerLat = mapView.mapCenter.latitude
      val centerLon = mapView.mapCenter.longitude
      var nearest = ""; var minDist = Double.MAX_VALUE
      for (ap in airportsWithRwys) {
        // Squared degree distance. It is good enough to rank candidates but is not a true distance.
        val d = (ap.lat - centerLat) * (ap.lat - centerLat) + (ap.lon - centerLon) * (ap.lon - centerLon)
        if (d < minDist) { minDist = d; nearest = ap.icao }
      }
      // Detail is fetched only when the nearest airport changes, so repeated pushes over the same
      // airport do not refetch; disableOnlineNav does not reset lastDiagramIcao.
      if (nearest.isNotEmpty() && nearest != lastDiagramIcao) {
        lastDiagramIcao = nearest
        fetchAirportDetailOnline(nearest)
      }
    }
  }
  /** Parse boundary string like "lat,lon;lat,lon" into List<DoubleArray>. */
  private fun parseBoundary(boundaryStr: String): List<DoubleArray> {
    // A blank string yields no points rather than one empty pair.
    if (boundaryStr.isBlank()) return emptyList()
    // Example: "10.5,20.1; 10.6, 20.2;bad" gives two points; malformed or non-numeric pairs are
    // dropped silently and fields after the second are ignored.
    return boundaryStr.split(";").mapNotNull { pair ->
      val parts = pair.trim().split(",")
      if (parts.size >= 2) {
        val lat = parts[0].trim().toDoubleOrNull()
        val lon = parts[1].trim().toDoubleOrNull()
        if (lat != null && lon != null) doubleArrayOf(lat, lon) else null
      } else null
    }
  }

  fun updateAircraft(lat: Double, lon: Double, heading: Double, onGround: Boolean,
                     alt: Double = 0.0, gs: Double = 0.0, vs: Double = 0.0) {
    // (0, 0) is treated as no fix, and the update is ignored entirely, leaving the marker and
    // stored state unchanged.
    if (lat == 0.0 && lon == 0.0) return

    ownLat = lat; ownLon = lon; ownHeading = heading; ownAlt = alt; ownGs = gs; ownVs = vs; ownOnGround = onGround

    val last = localTrackHistory.lastOrNull()
    // A point is added only when latitude or longitude moves more than 0.000001°, so updates while
    // stationary do not fill the history with duplicates.
    if (last == null || abs(last.first - lat) > 0.000001 || abs(last.second - lon) > 0.000001) {
      localTrackHistory.add(Pair(lat, lon))
      // The history holds at most MAX_LOCAL_TRACK points, and the oldest is dropped first. Points
      // stay in WGS84 and are converted (to GCJ02 if the base map needs it) only when drawn.
      if (localTrackHistory.size > MAX_LOCAL_TRACK) localTrackHistory.removeAt(0)
    }

    // The marker is placed in the base map's coordinates while the stored own-ship state stays WGS84.
    val (gcjLat, gcjLon) = Gcj02.plot(lat, lon, gcjOffset)
    val point = GeoPoint(gcjLat, gcjLon)
    // The marker is created once and appended above existing overlays; later updates only move it.
    if (aircraftMarker == null) {
      aircraftMarker = Marker(mapView).apply {
        position = point
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
      }
      mapView.overlays.add(aircraftMarker)
    } else {
      aircraftMarker?.position = point
    }
    // A new 80 px bitmap is built on every update, with heading and ground state baked into it.
    aircraftMarker?.icon = BitmapDrawable(mapView.context.resources, createAircraftIcon(heading.toFloat(), onGround))
    lastPoint = point
    mapView.invalidate()

  }

  fun followAircraft() {
    lastPoint?.let {
      // Zooms to 14 over 300 ms; does nothing before the first accepted updateAircraft.
      mapView.controller.animateTo(it, 14.0, 300L)
    }
  }

  private fun createAircraftIcon(heading: Float, onGround: Boolean): Bitmap {
    // The canvas is rotated about the centre, and Canvas.rotate turns clockwise in degrees, so
    // heading 0 points the nose up and 90 points it right.
    val size = 80
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cx = size / 2f; val cy = size / 2f

    canvas.save()
    canvas.rotate(heading, cx, cy)

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      // Orange on the ground, cyan in the air.
      color = if (onGround) Color.parseColor("#FFA726") else Color.parseColor("#00E5FF")
      style = Paint.Style.FILL
    }
    // Arrowhead: nose 28 px above centre, wing tips 16 px to each side and 18 px below, notch 10
    // px below centre.
    val triPath = Path().apply {
      moveTo(cx, cy - 28f)       // nose at top
      lineTo(cx - 16f, cy + 18f)
      lineTo(cx, cy + 10f)       // notch
      lineTo(cx + 16f, cy + 18f)
      close()
    }
    canvas.drawPath(triPath, fillPaint)

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      style = Paint.Style.STROKE
      strokeWidth = 2.5f
    }
    // The white outline strokes the same path after the fill so it stays visible over any base-map
    // colour.
    canvas.drawPath(triPath, strokePaint)

    canvas.restore()
    return bitmap
  }

  fun onDestroy() {
    // Removes SRP marks, the plan, the own-ship marker and traffic overlays, clears agents, then
    // closes the offline database.
    clearSrp()
    clearFlightPlan()
    aircraftMarker?.let { mapView.overlays.remove(it) }
    aircraftMarker = null
    agentRadarOverlay.clear()
    networkPilotOverlay?.let { mapView.overlays.remove(it) }
    networkPilotOverlay = null
    adsbOverlay?.let { mapView.overlays.remove(it) }
    adsbOverlay = null
    navdataOverlay?.let { mapView.overlays.remove(it) }
    navdataProvider?.close()
  }

  // ── Network Pilots ──

  /** Update network pilots on OSM map. Lazy-init overlay. */
  fun updateNetworkPilots(pilots: List<NetworkPilot>) {
    // Built lazily with the current gcjOffset, density and tagScale.
    if (networkPilotOverlay == null) {
      networkPilotOverlay = NetworkPilotOverlay(density, tagScale).apply {
        needsGcjOffset = gcjOffset
        mapView.overlays.add(this)
      }
    }
    val ov = networkPilotOverlay!!
    ov.pilots = pilots
    // Passes the set of callsigns present in this batch to pruneStale.
    ov.pruneStale(pilots.map { it.callsign }.toSet())
    mapView.invalidate()
  }

  /** Clear all network pilots and remove overlay. */
  fun clearNetworkPilots() {
    networkPilotOverlay?.let {
      // Pilots are emptied before removal; the overlay is discarded, and the next update builds a
      // new one with no trail history.
      it.pilots = emptyList()
      mapView.overlays.remove(it)
    }
    networkPilotOverlay = null
    mapView.invalidate()
  }

  /** Update ADS-B aircraft on OSM map. Lazy-init overlay. */
  fun updateAdsbAircraft(aircraft: List<AdsbAircraft>) {
    if (adsbOverlay == null) {
      // The same density and tagScale as the other traffic, so ADS-B tags match it.
      adsbOverlay = AdsbOverlay(density, tagScale).apply { needsGcjOffset = gcjOffset }
      mapView.overlays.add(adsbOverlay)
    }
    // The aircraft list is replaced on every call, not merged.
    adsbOverlay!!.aircraft = aircraft
    mapView.invalidate()
  }

  /** Clear ADS-B overlay. */
  fun clearAdsbAircraft() {
    // The next updateAdsbAircraft builds a fresh overlay with the current offset flag.
    adsbOverlay?.let { mapView.overlays.remove(it) }
    adsbOverlay = null
    mapView.invalidate()
  }

  // ── SRP (长按查询) — Marker + 连线 ──

  private var srpMarker: Marker? = null
  /**
   * Lines from the query point to each result; kept here so clearSrp can remove exactly these
   * overlays.
   */
  private var srpLines = mutableListOf<Polyline>()

  fun showSrpPoint(lat: Double, lon: Double, results: List<NavdataProvider.NearestResult>) {
    // Clearing first keeps only one query's marker and lines on the map.
    clearSrp()
    // The centre and every target go through the same Gcj02.plot call, so each line starts exactly
    // on the cross marker.
    val (glat, glon) = Gcj02.plot(lat, lon, gcjOffset)
    val p = GeoPoint(glat, glon)
    srpMarker = Marker(mapView).apply {
      position = p
      setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
      icon = BitmapDrawable(mapView.context.resources, createCrossIcon())
    }
    mapView.overlays.add(srpMarker!!)
    // At most five results, in the order given.
    for (r in results.take(5)) {
      val (rlat, rlon) = Gcj02.plot(r.lat, r.lon, gcjOffset)
      val line = Polyline().apply {
        setPoints(listOf(p, GeoPoint(rlat, rlon)))
        // The same amber as the cross icon, tying the lines to the query point.
        color = Color.parseColor("#FFD54F")
        width = 2f
      }
      mapView.overlays.add(line)
      srpLines.add(line)
    }
    mapView.invalidate()
  }

  fun clearSrp() {
    srpMarker?.let { mapView.overlays.remove(it) }
    srpMarker = null
    for (l in srpLines) mapView.overlays.remove(l)
    srpLines.clear()
    mapView.invalidate()
  }

  // ── SRP 航段投影叠加 (SrpOverlay → OSM MapView) ──

  private var srpProjectionOverlay: SrpOverlay? = null

  /**
   * 更新 SRP 航段投影路线 + 飞机位置.
   */
  fun updateSrpProjection(
    route: List<SrpOverlay.RoutePoint>,
    acLat: Double, acLon: Double, acGs: Double
  ) {
    if (srpProjectionOverlay == null) {
      srpProjectionOverlay = SrpOverlay(density).apply { needsGcjOffset = gcjOffset }
      mapView.overlays.add(srpProjectionOverlay)
    }
    // Aircraft coordinates are passed raw; the overlay applies its own needsGcjOffset.
    srpProjectionOverlay!!.routePoints = route
    srpProjectionOverlay!!.aircraftLat = acLat
    srpProjectionOverlay!!.aircraftLon = acLon
    srpProjectionOverlay!!.aircraftGs = acGs
    mapView.invalidate()
  }

  /** 清除 SRP 航段投影叠加层 */
  fun clearSrpProjection() {
    srpProjectionOverlay?.let { mapView.overlays.remove(it) }
    srpProjectionOverlay = null
    mapView.invalidate()
  }

  private fun createCrossIcon(): Bitmap {
    // 48 px square: cross arms run 12 px each side of centre and the ring has radius 16, leaving
    // margin for the 3 px stroke.
    val size = 48
    val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bm)
    val cx = size / 2f; val cy = size / 2f
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.parseColor("#FFD54F")
      style = Paint.Style.STROKE
      strokeWidth = 3f
    }
    c.drawLine(cx - 12f, cy, cx + 12f, cy, p)
    c.drawLine(cx, cy - 12f, cx, cy + 12f, p)
    c.drawCircle(cx, cy, 16f, p)
    return bm
  }

  /**
   * 48 px white arrowhead with a dark grey outline, rotated like the own-ship icon: nose 14 px up,
   * wing tips 9 px aside and 10 px down, notch 5 px down.
   */
  private fun createPilotIcon(heading: Float): Bitmap {
    val size = 48
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cx = size / 2f; val cy = size / 2f

    canvas.save()
    canvas.rotate(heading, cx, cy)

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE; style = Paint.Style.FILL
    }
    val path = Path().apply {
      moveTo(cx, cy - 14f); lineTo(cx - 9f, cy + 10f)
      lineTo(cx, cy + 5f); lineTo(cx + 9f, cy + 10f); close()
    }
    canvas.drawPath(path, fill)

    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.DKGRAY; style = Paint.Style.STROKE; strokeWidth = 1.5f
    }
    canvas.drawPath(path, stroke)

    canvas.restore()
    return bitmap
  }

  // ── Agent 飞机数据 → OSM 雷达叠加 ──

  fun updateAgentAircraft(agentId: String, callsign: String, lat: Double, lon: Double,
      heading: Double, alt: Double = 0.0, groundSpeed: Double = 0.0, verticalSpeed: Double = 0.0) {
    // Builds a new AgentData from the arguments on each call, so omitted altitude, speed and
    // vertical speed are sent as 0.0.
    agentRadarOverlay.updateAgent(AgentRadarOverlay.AgentData(
      agentId = agentId, callsign = callsign,
      lat = lat, lon = lon, alt = alt, heading = heading,
      groundSpeed = groundSpeed, verticalSpeed = verticalSpeed
    ))
    // Agent positions arrive in WGS84, and the overlay is told on every update whether to shift
    // them to GCJ02.
    agentRadarOverlay.setGcjOffset(gcjOffset)  // WGS84 → GCJ02
    mapView.invalidate()
  }

  fun removeAgentAircraft(agentId: String) {
    // Removal is by agentId; the map redraws right after.
    agentRadarOverlay.removeAgent(agentId)
    mapView.invalidate()
  }

  /**
   * Holds no data of its own: every frame it reads the outer class's own-ship fields, trail and
   * display flags directly.
   */
  private inner class OwnshipOverlay : Overlay() {
    override fun draw(c: Canvas, mapView: MapView, shadow: Boolean) {
      // Skipping the shadow pass draws the own-ship graphics only once per frame.
      if (shadow) return
      if (ownLat == 0.0 && ownLon == 0.0) return
      val proj = mapView.projection
      val (gLat, gLon) = Gcj02.plot(ownLat, ownLon, gcjOffset)
      val gp = GeoPoint(gLat, gLon)
      val pos = proj.toPixels(gp, null)
      val cx = pos.x.toFloat(); val cy = pos.y.toFloat()

      // Trail, then vector, then data block, so the block is drawn on top. The trail needs at
      // least two points and the vector appears only above 10 kt.
      if (showOwnTracks && localTrackHistory.size >= 2) drawTrail(c, proj)
      if (showOwnSpeedVector && ownGs > 10) drawSpeedVector(c, proj, cx, cy)
      if (showOwnDataBlock) drawDataBlock(c, cx, cy)
    }

    // 轨迹点: 越新越大、越不透明.
    private fun drawTrail(c: Canvas, proj: Projection) {
      // Every point is converted and projected again on each frame, so the trail follows panning
      // and zooming.
      val n = localTrackHistory.size
      val trailColor = Color.parseColor("#00E5FF")
      val r0 = Color.red(trailColor); val g0 = Color.green(trailColor); val b0 = Color.blue(trailColor)
      for (i in 0 until n) {
        val pos = localTrackHistory[i]
        val (lat, lon) = Gcj02.plot(pos.first, pos.second, gcjOffset)
        val px = proj.toPixels(GeoPoint(lat, lon), null)
        // Example with n = 120: oldest t ≈ 0.008, radius ≈ 2.0, near-invisible; i = 59 gives t =
        // 0.5, radius 2.5, alpha byte 51; newest t = 1, radius 4, alpha byte 204.
        val t = (i + 1).toFloat() / n          // 0→1 (最新=1)
        val rr = 2f + t * t * 2f               // 半径 2→4, 旧小新大
        // 透明度随 t² 增大, 最新点为 0.8
        val alpha = kotlin.math.min(1f, t * t)
        // A new Paint is allocated for every point on every frame.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.argb((255 * alpha * 0.8f).toInt(), r0, g0, b0)
          style = Paint.Style.FILL
        }
        c.drawCircle(px.x.toFloat(), px.y.toFloat(), rr, p)
      }
    }

    private fun drawSpeedVector(c: Canvas, proj: Projection, cx: Float, cy: Float) {
      // 2 分钟速度矢量, 每分钟一个刻度
      val minutes = 2
      // Flat-earth step: 1 nm is 1/60° of latitude, and longitude is stretched by 1/cos(lat).
      // Example: 240 kt is 4 nm/min, 8 nm over two minutes; heading 90 at latitude 60 gives
      // lonPerNm 1/30, so the end lies 0.267° east with no latitude change.
      val nmPerMin = ownGs / 60.0
      val bearingRad = ownHeading * PI / 180.0
      val latPerNm = 1.0 / 60.0
      val lonPerNm = latPerNm / cos(ownLat * PI / 180.0)
      val endLat = ownLat + minutes * nmPerMin * cos(bearingRad) * latPerNm
      val endLon = ownLon + minutes * nmPerMin * sin(bearingRad) * lonPerNm
      val (gEndLat, gEndLon) = Gcj02.plot(endLat, endLon, gcjOffset)
      val endPos = proj.toPixels(GeoPoint(gEndLat, gEndLon), null)
      val color = Color.parseColor("#00E5FF")

      val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; strokeWidth = 2f; style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
      }
      c.drawLine(cx, cy, endPos.x.toFloat(), endPos.y.toFloat(), p)

      // 垂直于速度向量90°
      val perpAngle = bearingRad + PI / 2.0
      val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = 3f; style = Paint.Style.STROKE }
      val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = 13f * density * tagScale
        typeface = Typeface.MONOSPACE
      }

      // 分钟刻度(垂直短线+数字)
      for (minute in 1..minutes) {
        // Each tick uses the same formula as the vector end, so minute 1 falls at its midpoint and
        // minute 2 at its tip.
        val tLat = ownLat + minute * nmPerMin * cos(bearingRad) * latPerNm
        val tLon = ownLon + minute * nmPerMin * sin(bearingRad) * lonPerNm
        val (gtLat, gtLon) = Gcj02.plot(tLat, tLon, gcjOffset)
        val tickPos = proj.toPixels(GeoPoint(gtLat, gtLon), null)
        // Ticks are 16 px long, 8 px each side of the track. perpAngle is a bearing, so sin gives
        // the x part and cos the y part; dy is negated in drawLine because screen y grows downward.
        val dx = (8.0 * sin(perpAngle)).toFloat()
        val dy = (8.0 * cos(perpAngle)).toFloat()
        c.drawLine(tickPos.x - dx, tickPos.y + dy, tickPos.x + dx, tickPos.y - dy, tickP)
        // Labels sit 8 px right of and 8 px above each tick centre.
        c.drawText("$minute", tickPos.x + 8f, tickPos.y - 8f, tp)
      }
    }

    private fun drawDataBlock(c: Canvas, cx: Float, cy: Float) {
      val color = Color.parseColor("#00E5FF")
      val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = 14f * density * tagScale
        typeface = Typeface.MONOSPACE
      }
      val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.argb(160, 0, 0, 0); style = Paint.Style.FILL
      }
      val lines = mutableListOf<String>()
      // The callsign is always the first line, so the block never has zero lines.
      val cs = if (ownCallsign.isNotEmpty()) ownCallsign else "N/A"
      lines.add(cs)
      // Altitude is divided by 100 and truncated: 35000 gives FL350, 4250 gives FL42. Zero or
      // negative altitude and speed are omitted; vertical speed −800 shows ▼800.
      if (ownAlt > 0) lines.add("FL${(ownAlt / 100).toInt()}")
      if (ownGs > 0) lines.add("${ownGs.toInt()}kt")
      if (ownVs != 0.0) {
        val arr = if (ownVs > 0) "\u25B2" else "\u25BC"
        lines.add("$arr${abs(ownVs).toInt()}")
      }
      if (lines.isEmpty()) return

      // Example at density 2 and tagScale 0.8: line height 25.6 px, pad 9.6 px; four lines give
      // blockH 121.6, so the block spans from cy − 181.6 to cy − 60, centred on the aircraft.
      val lineHeight = 16f * density * tagScale
      val pad = 6f * density * tagScale
      var w = 0f
      for (l in lines) w = maxOf(w, tp.measureText(l))
      val blockW = w + pad * 2
      val blockH = lines.size * lineHeight + pad * 2
      val gapPx = 60f

      // 导引线(从飞机符号上方到数据块底部)
      val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.argb(120, 0, 229, 255); strokeWidth = 1.5f; style = Paint.Style.STROKE
      }
      // The guide line starts 40 px above the aircraft and ends at blockY, the block's top edge;
      // the box drawn next covers its upper part.
      c.drawLine(cx, cy - 40f, cx, cy - gapPx - blockH, guidePaint)

      // 背景框
      val blockX = cx - blockW / 2f
      val blockY = cy - gapPx - blockH
      c.drawRoundRect(RectF(blockX, blockY, blockX + blockW, blockY + blockH), 6f, 6f, bgPaint)

      for ((idx, l) in lines.withIndex()) {
        // Each baseline sits 0.8 of a line height into its row, leaving room for descenders below
        // it.
        val ty = blockY + pad + (idx + 0.8f) * lineHeight
        c.drawText(l, blockX + pad, ty, tp)
      }
    }

  }
}
