/*
 * Draws aeronautical chart symbols straight onto the osmdroid map canvas on every frame: airports,
 * runways, VOR/DME and NDB navaids, waypoints, airways, ILS feathers, airspace polygons and, at
 * close zoom, a taxiway diagram. In offline mode draw() queries a NavdataProvider for the visible
 * box padded by half a degree and keeps the resulting lists until that box changes. In online mode
 * the caller pushes the lists in through setOnlineData, setAirportDetail and onlineAirspaces
 * instead. Every drawing helper reads those shared lists and projects through geoToScreen, so all
 * layers get the same optional GCJ-02 shift. Layers are gated by show flags and zoom thresholds
 * and painted in a fixed order, so later layers cover earlier ones; a single tap picks the airport
 * nearest on screen.
 */
package com.jalvilia.wedeck.android.navdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import android.view.MotionEvent

import com.jalvilia.wedeck.android.map.Gcj02

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Vector navdata overlay — draws airports, navaids, airways directly on canvas.
 * Uses NavdataProvider on-demand queries instead of loading all data at once.
 */
class NavdataOverlay(private val density: Float) : Overlay() {

    private val tag = "NavdataOverlay"

    /**
     * Every label size is multiplied by this and by density, e.g. a 16f airport label on a
     * density-2.0 screen is drawn at 16 × 0.8 × 2 = 25.6 px.
     */
    private val labelScale = 0.8f // global label size: 80% regular

    /**
     * When true, draw() skips all provider queries and paints whatever lists were last set;
     * setProvider forces it back to false.
     */
    var useOnline = false

    /**
     * These flags are read on every draw() call, so toggling one takes effect on the next redraw;
     * the zoom thresholds noted beside them are enforced in draw().
     */
    var showAirports = true
    var showRunways = true       // runway rectangles (zoom >= 8)
    var showVorDme = true        // VOR/DME symbols (zoom >= 7)
    var showNdb = true           // NDB symbols (zoom >= 7)
    var showWaypoints = true      // en-route waypoints (zoom >= 10)
    var showWaypointsTerminal = true   // airport-associated waypoints
    /**
     * The two airway flags also decide whether the offline query in draw() fetches airways at all;
     * with both off the airway list is emptied on the next re-query.
     */
    var showAirwaysHigh = false
    var showAirwaysLow = false
    var showIls = false
    /**
     * Also controls whether offline airspaces are queried, in the same way as the airway flags.
     */
    var showAirspaces = false

    // Airport data — only queried for visible bbox
    private var lastMinLat = 0.0
    /**
     * The last padded query box; draw() compares the new box to these exactly and re-queries only
     * on a difference, so any pan or zoom that moves an edge triggers a fresh query.
     */
    private var lastMaxLat = 0.0
    private var lastMinLon = 0.0
    private var lastMaxLon = 0.0

    /**
     * Shared by all drawing helpers and by the tap handler; each list is replaced as a whole,
     * never mutated in place.
     */
    private var navaids = emptyList<NavdataProvider.Navaid>()
    private var waypoints = emptyList<NavdataProvider.Waypoint>()
    private var airways = emptyList<NavdataProvider.AirwaySegment>()
    /**
     * Read by drawAirspaces only while useOnline is true; setOnlineData leaves it untouched.
     */
    internal var onlineAirspaces: List<NavdataProvider.Airspace> = emptyList()

    // 导航数据符号颜色 — 浅色/深色模式区分
    var isDark: Boolean = true

    /**
     * Passed to Gcj02.plot for every projected point, so switching it moves all layers together on
     * the next draw.
     */
    var needsGcjOffset: Boolean = true

    /**
     * Also the hit-test list for onSingleTapConfirmed and the candidate list for the offline
     * airport diagram.
     */
    private var airports = emptyList<NavdataProvider.Airport>()

    // 颜色常量
    private val airwayHighColor = 0xFFB85800.toInt()
    private val airwayLowColor = 0xFF008800.toInt()
    private val airwayHighColorDark = 0xFFFF8C42.toInt()
    private val airwayLowColorDark = 0xFF64B5F6.toInt()
    private val airwayTextColorLight = 0xFF666666.toInt()
    private val airwayTextColorDark = 0xFF999999.toInt()

    // ILS 下滑道符号颜色 — 绿色
    private val ilsColor = 0xFF00CC00.toInt()
    private val ilsFillColor = 0x3000CC00.toInt()
    private val ilsColorDark = 0xFF00FF00.toInt()
    private val ilsFillColorDark = 0x3000FF00.toInt()
    // ILS 羽毛长度（nm）和默认宽度（度）
    private val FEATHER_LEN_NM = 9.0       // 羽毛长度 9nm
    /**
     * Used when a navaid reports an ILS width of zero or less.
     */
    private val DEFAULT_ILS_WIDTH_DEG = 4.0  // 默认宽度 4°

    /**
     * Switches to offline mode; the next draw re-queries only if the padded box differs from the
     * stored one.
     */
    fun setProvider(p: NavdataProvider) {
        provider = p
        useOnline = false
    }

    private var provider: NavdataProvider? = null

    /**
     * Consulted only in online mode by drawAirportDiagram; offline mode builds its own cached
     * detail.
     */
    private var airportDiagram: OnlineNavProvider.AirportDetailData? = null

    /**
     * Invoked with the ICAO of the airport chosen by onSingleTapConfirmed.
     */
    var onAirportClicked: ((icao: String) -> Unit)? = null

    fun setAirportDetail(detail: OnlineNavProvider.AirportDetailData) {
        airportDiagram = detail
    }

    /**
     * Replaces all four online lists in one call and clears the offline airspace list; useOnline
     * must be set separately, otherwise the next draw whose padded box differs overwrites these
     * lists with provider results.
     */
    fun setOnlineData(ap: List<NavdataProvider.Airport>, nav: List<NavdataProvider.Navaid>,
                      wp: List<NavdataProvider.Waypoint>, aw: List<NavdataProvider.AirwaySegment>) {
        airports = ap; navaids = nav; waypoints = wp; airways = aw
        airspaces = emptyList()
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // osmdroid calls draw for a shadow pass and a normal pass; only the normal pass paints, so
        // nothing is drawn twice.
        if (shadow) return

        val zoom = mapView.zoomLevelDouble
        // After the data refresh below, layers are painted in this order: runways, airports,
        // VOR/DME, NDB, en-route then terminal waypoints, airways, ILS, airspaces, airport
        // diagram; each later layer covers the earlier ones.
        val bbox = mapView.boundingBox

        // Padding by half a degree keeps symbols just off screen available while panning, e.g. a
        // view spanning latitudes 30.0 to 31.0 queries 29.5 to 31.5.
        val minLat = bbox.latSouth - 0.5
        val maxLat = bbox.latNorth + 0.5
        val minLon = bbox.lonWest - 0.5
        val maxLon = bbox.lonEast + 0.5

        if (!useOnline) {
            // Without an open provider nothing at all is drawn in offline mode, not even cached
            // lists.
            val p = provider ?: return
            if (!p.isOpen) return

            if (minLat != lastMinLat || maxLat != lastMaxLat ||
                minLon != lastMinLon || maxLon != lastMaxLon) {
                lastMinLat = minLat; lastMaxLat = maxLat
                lastMinLon = minLon; lastMaxLon = maxLon

                airports = p.queryAirports(minLat, maxLat, minLon, maxLon)
                navaids = p.queryNavaids(minLat, maxLat, minLon, maxLon)
                // Waypoints are fetched only at zoom 10 and above, matching the zoom gate on
                // drawWaypoints; below that the list is emptied.
                waypoints = if (zoom >= 10) p.queryWaypoints(minLat, maxLat, minLon, maxLon) else emptyList()
                airways = if (showAirwaysHigh || showAirwaysLow) p.queryAirways(minLat, maxLat, minLon, maxLon) else emptyList()
                airspaces = if (showAirspaces) p.queryAirspaces(minLat, maxLat, minLon, maxLon) else emptyList()
            }
        }

        // 根据浅色/深色模式选择颜色
        val dark = isDark

        // 诊断日志
        if (useOnline && airports.size + navaids.size + waypoints.size > 0) {
            // Logged on every online frame that has any airports, navaids or waypoints.
            Log.i(tag, "draw online ap=${airports.size} nav=${navaids.size} wp=${waypoints.size} aw=${airways.size}")
        }

        // 跑道
        if (zoom >= 8 && showRunways) drawRunways(canvas, mapView, zoom, dark)

        // 机场符号
        if (showAirports) drawAirports(canvas, mapView, zoom, dark)

        // VOR/DME 符号
        if (zoom >= 7 && showVorDme) drawVorDme(canvas, mapView, zoom, dark)

        // NDB 符号
        if (zoom >= 7 && showNdb) drawNdb(canvas, mapView, zoom, dark)

        // 航路点
        if (zoom >= 10 && showWaypoints) drawWaypoints(canvas, mapView, zoom, dark, terminalOnly = false)

        // 机场关联航路点
        if (zoom >= 10 && showWaypointsTerminal) drawWaypoints(canvas, mapView, zoom, dark, terminalOnly = true)

        // 航线
        if (zoom >= 7 && (showAirwaysHigh || showAirwaysLow)) drawAirways(canvas, mapView, zoom, dark)

        // ILS 下滑道
        if (zoom >= 9 && showIls) drawIls(canvas, mapView, zoom, dark)

        // 空域
        if (zoom >= 6 && showAirspaces) drawAirspaces(canvas, mapView, zoom, dark)

        // 机场平面图
        if (zoom >= 12 && showAirports) drawAirportDiagram(canvas, mapView, zoom, dark)
    }

    // ====== 坐标转换 ======

    private fun geoToScreen(mapView: MapView, lat: Double, lon: Double): FloatArray {
        // WGS-84 转 GCJ-02 (needsGcjOffset 时) 后投影到屏幕
        val gcj = Gcj02.plot(lat, lon, needsGcjOffset)
        // Every drawn point passes through the same shift (or none), so all layers move
        // together. A null target makes osmdroid allocate a new Point on each call.
        val geo = GeoPoint(gcj[0], gcj[1])
        // Projection gives integer pixel coordinates relative to the current view.
        val pt = mapView.projection.toPixels(geo, null)
        return floatArrayOf(pt.x.toFloat(), pt.y.toFloat())
    }

    /**
     * Finds the far runway threshold with a flat-earth step: feet become nautical miles, one
     * minute of latitude is one nautical mile, and the longitude step is stretched by 1/cos(lat).
     * Example: 10000 ft on heading 90 at the equator gives 10000 / 6076.12 = 1.6458 nm, 0.02743°
     * east; at latitude 60 the same runway spans 0.05486° of longitude.
     */
    private fun runwayOtherEnd(lat: Double, lon: Double, headingDeg: Double, lengthFt: Int): DoubleArray {
        val headingRad = Math.toRadians(headingDeg)
        val lengthNm = lengthFt / 6076.12
        val latOffset = lengthNm / 60.0 * cos(headingRad)
        val lonOffset = lengthNm / 60.0 * sin(headingRad) / cos(Math.toRadians(lat))
        return doubleArrayOf(lat + latOffset, lon + lonOffset)
    }

    // ====== 深色/浅色颜色助手 ======

    // ── 机场符号 ──
    private fun airportColor(dark: Boolean) =
        if (dark) Color.rgb(150, 200, 255) else Color.rgb(64, 112, 160)
    /**
     * The fill carries its own alpha so the ring and anything beneath remain visible.
     */
    private fun airportFillColor(dark: Boolean) =
        if (dark) Color.argb(200, 100, 120, 150) else Color.argb(153, 80, 110, 140)
    private fun airportTextColor(dark: Boolean) =
        if (dark) Color.rgb(220, 230, 255) else Color.rgb(60, 70, 90)

    // ── 跑道矩形 ──
    private fun runwayFillColor(dark: Boolean) =
        if (dark) Color.rgb(85, 102, 119) else Color.rgb(200, 200, 200)
    private fun runwayOutlineColor(dark: Boolean) =
        if (dark) Color.rgb(136, 153, 170) else Color.rgb(68, 68, 68)
    private fun runwayTextColor(dark: Boolean) =
        if (dark) Color.rgb(255, 255, 255) else Color.rgb(51, 51, 51)

    // ── VOR/DME ──
    private fun vorSymbolColor(dark: Boolean) =
        if (dark) Color.rgb(200, 170, 255) else Color.rgb(120, 64, 184)
    private fun vorTextColor(dark: Boolean) =
        if (dark) Color.rgb(210, 190, 255) else Color.rgb(130, 80, 200)

    // ── NDB ──
    private fun ndbSymbolColor(dark: Boolean) =
        if (dark) Color.rgb(255, 210, 130) else Color.rgb(176, 128, 48)
    private fun ndbTextColor(dark: Boolean) =
        if (dark) Color.rgb(255, 220, 150) else Color.rgb(139, 107, 32)

    // ── 航路点 ──
    private fun waypointSymbolColor(dark: Boolean) =
        if (dark) Color.rgb(80, 220, 255) else Color.rgb(0, 112, 160)
    private fun waypointTextColor(dark: Boolean) =
        if (dark) Color.rgb(100, 230, 255) else Color.rgb(0, 93, 138)

    // ====== 绘制函数 ======

    private fun drawRunways(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // Paints are created once per call and re-configured per runway, because the low-zoom
        // branch changes their style and width.
        val rwyFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rwyOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1f
        }
        val centerLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
        }

        for (apt in airports) {
            if (apt.runways.isEmpty()) continue
            for (rwy in apt.runways) {
                // A runway at exactly 0,0 is treated as having no position and skipped.
                if (rwy.lat == 0.0 && rwy.lon == 0.0) continue
                val pStart = geoToScreen(mapView, rwy.lat, rwy.lon)
                // Length is in feet and heading in degrees from north, as runwayOtherEnd expects.
                val endLatLon = runwayOtherEnd(rwy.lat, rwy.lon, rwy.heading, rwy.length)
                val pEnd = geoToScreen(mapView, endLatLon[0], endLatLon[1])

                val dx = pEnd[0] - pStart[0]
                val dy = pEnd[1] - pStart[1]
                val lengthPx = sqrt(dx * dx + dy * dy)
                // Runways shorter than 3 px on screen are skipped entirely, label included.
                if (lengthPx < 3) continue

                if (zoom >= 12) {
                    // 高缩放：旋转矩形
                    val cx = (pStart[0] + pEnd[0]) / 2f
                    val cy = (pStart[1] + pEnd[1]) / 2f
                    // Screen angle of the runway, used to rotate the canvas so the rectangle can
                    // be drawn axis-aligned.
                    val angleRad = atan2(dy, dx)
                    // The rectangle extends halfWidth / 2 either side of the centerline, so its
                    // drawn thickness equals halfWidth: a 250 px runway gives 10 px, anything
                    // under 50 px gets the 2 px floor.
                    val halfWidth = max(lengthPx / 25f, 2f)

                    // 保存画布状态
                    canvas.save()
                    // Rotating about the midpoint keeps the rectangle centered on the runway; the
                    // matching restore below must run before the next runway or the rotation would
                    // accumulate.
                    canvas.rotate(Math.toDegrees(angleRad.toDouble()).toFloat(), cx, cy)

                    val rect = RectF(
                        cx - lengthPx / 2f, cy - halfWidth / 2f,
                        cx + lengthPx / 2f, cy + halfWidth / 2f
                    )
                    rwyFillPaint.style = Paint.Style.FILL
                    rwyFillPaint.color = runwayFillColor(dark)
                    canvas.drawRect(rect, rwyFillPaint)
                    rwyOutlinePaint.color = runwayOutlineColor(dark)
                    canvas.drawRect(rect, rwyOutlinePaint)

                    // 中心线
                    centerLinePaint.color = Color.GRAY
                    centerLinePaint.strokeWidth = 0.5f
                    // The dashed centerline is inset 3 px from each end so it stays inside the
                    // outline.
                    canvas.drawLine(cx - lengthPx / 2f + 3f, cy, cx + lengthPx / 2f - 3f, cy, centerLinePaint)

                    canvas.restore()
                } else {
                    // 低缩放：简单线条替代矩形
                    rwyOutlinePaint.strokeWidth = 1.5f
                    rwyOutlinePaint.color = runwayOutlineColor(dark)
                    canvas.drawLine(pStart[0], pStart[1], pEnd[0], pEnd[1], rwyOutlinePaint)
                    // This paint is shared with the high-zoom branch, which resets its style to
                    // FILL before use.
                    rwyFillPaint.style = Paint.Style.STROKE
                    rwyFillPaint.strokeWidth = 1f
                    rwyFillPaint.color = runwayFillColor(dark)
                    canvas.drawLine(pStart[0], pStart[1], pEnd[0], pEnd[1], rwyFillPaint)
                }

                // 跑道号标注
                if (zoom >= 10 && (zoom >= 12 || lengthPx > 30)) {
                    // Labels appear at zoom 12 and above, and between 10 and 12 only when the
                    // runway is longer than 30 px on screen.
                    textPaint.textSize = (if (zoom >= 12) 10f else 8f) * labelScale * density
                    textPaint.color = runwayTextColor(dark)
                    // The label sits just above-right of the start threshold, not at the runway
                    // center.
                    canvas.drawText(rwy.ident, pStart[0] + 5f, pStart[1] - 5f, textPaint)
                }
            }
        }
    }

    private fun drawAirports(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // 符号尺寸随缩放递增
        val baseSize = when {
            // Symbol diameter in px by zoom band; the ring radius is half of it.
            zoom >= 13 -> 14f
            zoom >= 11 -> 12f
            zoom >= 9 -> 10f
            zoom >= 7 -> 8f
            zoom >= 5 -> 6f
            else -> 4f
        }
        // 最多绘制数量
        val maxAirports = when {
            // Caps how many airports are drawn; the first ones in list order win, e.g. with 500
            // the 501st airport ends the loop.
            zoom >= 8 -> 500
            else -> 200
        }

        val circleColor = airportColor(dark)
        val fillColor = airportFillColor(dark)
        val textColor = airportTextColor(dark)

        val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE
            isFakeBoldText = true
        }
        var count = 0
        for (apt in airports) {
            if (++count > maxAirports) break

            val pos = geoToScreen(mapView, apt.lat, apt.lon)
            val cx = pos[0]; val cy = pos[1]
            // The stroke width below is max(baseSize / 5, 1): 2.8 px at baseSize 14, 1.6 px at 8,
            // 1 px at 4.
            val radius = baseSize / 2f

            // 线宽与符号尺寸成正比
            val strokeWidth = max(baseSize / 5f, 1f)

            // 填充背景
            circlePaint.style = Paint.Style.FILL
            // Fill first, then the ring over it, so the ring edge is not covered.
            circlePaint.color = fillColor
            canvas.drawCircle(cx, cy, radius, circlePaint)

            // 外环
            circlePaint.style = Paint.Style.STROKE
            circlePaint.strokeWidth = strokeWidth
            circlePaint.color = circleColor
            canvas.drawCircle(cx, cy, radius, circlePaint)

            // 最长跑道方向线
            if (baseSize > 6f && apt.runways.isNotEmpty()) {
                // The longest runway gives the bar direction; a heading of 0 or less draws no bar.
                // Bars are drawn only when baseSize exceeds 6, that is zoom 7 and above.
                val longestRwy = apt.runways.maxByOrNull { it.length }
                if (longestRwy != null && longestRwy.heading > 0) {
                    val heading = longestRwy.heading
                    val hRad = Math.toRadians(heading)
                    // Screen y grows downward, so north maps to -y; the bar runs through the
                    // center to both sides, e.g. baseSize 10 gives radius 5 and a bar 3 px each
                    // way.
                    val dx = sin(hRad).toFloat() * (radius - 2f)
                    val dy = -cos(hRad).toFloat() * (radius - 2f)
                    circlePaint.strokeWidth = strokeWidth * 0.6f
                    circlePaint.color = circleColor
                    canvas.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, circlePaint)
                }
            }

            // 标注 ICAO
            if (zoom >= 5) {
                val fontSize = when {
                    zoom >= 10 -> 16f
                    zoom >= 7 -> 14f
                    else -> 12f
                }
                // Label size steps with zoom: 16f from zoom 10, 14f from 7, else 12f, all scaled
                // by labelScale and density; labels start at zoom 5.
                textPaint.textSize = fontSize * labelScale * density
                textPaint.color = textColor
                // The ICAO sits 6 px right of the ring edge.
                canvas.drawText(apt.icao, cx + radius + 6, cy + 2, textPaint)
            }
        }
    }

    private fun drawVorDme(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // 符号尺寸随缩放递增
        val baseSize = when {
            // Same size bands as drawNdb so the two navaid kinds look alike at each zoom.
            zoom >= 11 -> 18f
            zoom >= 9 -> 16f
            zoom >= 8 -> 14f
            zoom >= 7 -> 12f
            else -> 8f
        }

        // Both VOR and DME records are drawn here; the dmeOnly flag picks the symbol.
        val vors = navaids.filter { it.type == "VOR" || it.type == "DME" }
        val symbolColor = vorSymbolColor(dark)
        val textColor = vorTextColor(dark)

        val symbolPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
        }
        // 限制绘制数量
        var count = 0
        // Drawing stops after 200 navaids at zoom 8 and above, 80 below, in list order.
        val maxVor = if (zoom >= 8) 200 else 80
        for (vor in vors) {
            if (++count > maxVor) break
            val pos = geoToScreen(mapView, vor.lat, vor.lon)
            val cx = pos[0]; val cy = pos[1]
            val r = baseSize / 2f
            // 动态线宽
            val sw = max(baseSize / 16f, 1.5f)

            // Every baseSize here is at most 18, so sw evaluates to 1.5 px at every zoom.
            symbolPaint.strokeWidth = sw
            symbolPaint.color = symbolColor

            // The compass rose is drawn from zoom 9 for navaids that are not DME-only, with its
            // ring at 2.5 r.
            if (zoom >= 9 && !vor.dmeOnly) {
                // ── 罗盘圈 + 方位刻度 ──
                val borderR = r * 2.5f
                canvas.drawCircle(cx, cy, borderR, symbolPaint)
                // 方位刻度：主方向刻度更长，北向画到中心
                val tickSw = max(baseSize / 20f, 0.8f)
                symbolPaint.strokeWidth = tickSw
                // 36 ticks every 10°; subtracting 90 makes i = 0 point straight up on screen.
                for (i in 0 until 36) {
                    val ang = Math.toRadians((i * 10 - 90).toDouble())
                    val isMajor = (i * 10) % 90 == 0
                    // The north tick runs from the center; other major ticks start at min(4r, 0.85
                    // borderR) = 2.125 r and minor ones at min(4.5r, 0.92 borderR) = 2.3 r.
                    // Example: r = 8 gives a 20 px ring, major ticks from 17 px, minor from 18.4
                    // px.
                    val aInner = if (i * 10 == 0) 0f
                                 else if (isMajor) (r * 4.0f).coerceAtMost(borderR * 0.85f)
                                 else (r * 4.5f).coerceAtMost(borderR * 0.92f)
                    canvas.drawLine(
                        cx + cos(ang).toFloat() * aInner, cy + sin(ang).toFloat() * aInner,
                        cx + cos(ang).toFloat() * borderR, cy + sin(ang).toFloat() * borderR,
                        symbolPaint
                    )
                }
                symbolPaint.strokeWidth = sw
            }

            if (vor.dmeOnly) {
                // ── DME 符号：空心方框 + 中心点 ──
                val s = r * 0.6f
                // DME-only: an open square of half-side 0.6 r with a center dot.
                canvas.drawRect(cx - s, cy - s, cx + s, cy + s, symbolPaint)
                symbolPaint.style = Paint.Style.FILL
                symbolPaint.strokeWidth = baseSize / 3f
                // A filled point's diameter is the stroke width, so the style is switched to FILL
                // and back around it.
                canvas.drawPoint(cx, cy, symbolPaint)
                symbolPaint.style = Paint.Style.STROKE
            } else {
                // ── VORDME 符号：空心方框（DME 部分）──
                if (vor.hasDme) {
                    // The DME square has half-side r, enclosing the hexagon drawn next.
                    canvas.drawRect(cx - r, cy - r, cx + r, cy + r, symbolPaint)
                }
                // 六边形（VOR 部分）
                val hex = Path()
                hex.moveTo(cx - r / 2f, cy - r)
                hex.lineTo(cx + r / 2f, cy - r)
                hex.lineTo(cx + r, cy)
                hex.lineTo(cx + r / 2f, cy + r)
                hex.lineTo(cx - r / 2f, cy + r)
                hex.lineTo(cx - r, cy)
                hex.close()
                canvas.drawPath(hex, symbolPaint)
            }

            // 中心点
            symbolPaint.style = Paint.Style.FILL
            // The shared center dot is larger (baseSize / 4) only above baseSize 14; style goes
            // back to STROKE because the paint is reused for the next navaid.
            symbolPaint.strokeWidth = if (baseSize > 14f) baseSize / 4f else baseSize / 3f
            canvas.drawPoint(cx, cy, symbolPaint)
            symbolPaint.style = Paint.Style.STROKE

            // 导航台标注 — 中等缩放 (>= 7)
            if (zoom >= 7) {
                val fontSize = when {
                    zoom >= 10 -> 14f
                    else -> 12f
                }
                textPaint.textSize = fontSize * labelScale * density
                textPaint.color = textColor
                // The label clears the compass rose when one is drawn: baseSize 16 gives r = 8 and
                // an offset of 8 × 2.5 + 6 = 26 px, otherwise 14 px.
                val labelOffset = when {
                    zoom >= 9 && !vor.dmeOnly -> r * 2.5f
                    else -> r
                } + 6
                canvas.drawText(vor.ident, cx + labelOffset, cy + 2, textPaint)
                // 频率标注 — 中等+缩放 (>= 9)
                if (zoom >= 9) {
                    textPaint.textSize = (fontSize - 2) * labelScale * density
                    // freq is divided by 100 and printed with two decimals, so a stored 11370
                    // shows as 113.70; the range prints as whole nautical miles on a second line.
                    canvas.drawText(
                        "%.2f %.0fnm".format(vor.freq / 100.0, vor.rangeNm),
                        cx + labelOffset, cy + fontSize + 4, textPaint
                    )
                }
            }
        }
    }

    private fun drawNdb(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // 符号尺寸随缩放递增（与 VOR/DME 一致）
        val baseSize = when {
            zoom >= 11 -> 18f
            zoom >= 9 -> 16f
            zoom >= 8 -> 14f
            zoom >= 7 -> 12f
            else -> 8f
        }

        // Only records typed exactly "NDB" are drawn, capped like VOR/DME at 200 or 80.
        val ndbs = navaids.filter { it.type == "NDB" }
        val symbolColor = ndbSymbolColor(dark)
        val textColor = ndbTextColor(dark)

        // One paint serves the ring, dashed inner ring and dot, so its style, width and path
        // effect are reset after each use.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
        }
        // 限制绘制数量
        var count = 0
        val maxNdb = if (zoom >= 8) 200 else 80
        for (ndb in ndbs) {
            if (++count > maxNdb) break
            val pos = geoToScreen(mapView, ndb.lat, ndb.lon)
            val cx = pos[0]; val cy = pos[1]
            val r = baseSize / 2f
            // 动态线宽
            val sw = max(baseSize / 16f, 1.5f)

            p.strokeWidth = sw
            p.color = symbolColor

            // 外圆（实线）
            canvas.drawCircle(cx, cy, r, p)

            // 内虚圈
            if (baseSize > 12f) {
                // The dashed inner ring appears only above baseSize 12, that is zoom 8 and up; the
                // effect is cleared so the center dot and later NDBs are not dashed.
                p.pathEffect = DashPathEffect(floatArrayOf(2f, 2f), 0f)
                canvas.drawCircle(cx, cy, r * 2 / 3, p)
                p.pathEffect = null
            }

            // 中心点
            p.style = Paint.Style.FILL
            // Same dot sizing rule as VOR/DME but with a threshold of 12.
            p.strokeWidth = if (baseSize > 12f) baseSize / 4f else baseSize / 3f
            canvas.drawPoint(cx, cy, p)
            p.style = Paint.Style.STROKE

            // 导航台标注 — 中等缩放 (>= 7)
            if (zoom >= 7) {
                val fontSize = when {
                    zoom >= 10 -> 14f
                    else -> 12f
                }
                textPaint.textSize = fontSize * labelScale * density
                textPaint.color = textColor
                val labelOffset = r + 6
                canvas.drawText(ndb.ident, cx + labelOffset, cy + 2, textPaint)
                // 频率标注 — 中等+缩放 (>= 9)
                if (zoom >= 9) {
                    textPaint.textSize = (fontSize - 2) * labelScale * density
                    // The frequency is printed as a whole number followed by kHz, at zoom 9 and
                    // above.
                    canvas.drawText(
                        "%.0f kHz".format(ndb.freq),
                        cx + labelOffset, cy + fontSize + 4, textPaint
                    )
                }
            }
        }
    }

    private fun drawWaypoints(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean,
                              terminalOnly: Boolean = false) {
        val wpColor = waypointSymbolColor(dark)
        val wpTextColor = waypointTextColor(dark)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.5f; color = wpColor
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
            textSize = 12f * labelScale * density; color = wpTextColor
        }

        for (wp in waypoints) {
            // A waypoint with a non-empty airportIdent counts as terminal; draw() calls this twice
            // with opposite terminalOnly, so each waypoint is drawn in exactly one pass.
            val isTerminal = !wp.airportIdent.isNullOrEmpty()
            if (isTerminal != terminalOnly) continue
            val pos = geoToScreen(mapView, wp.lat, wp.lon)
            val cx = pos[0]; val cy = pos[1]
            // Fixed 6 px triangle, not scaled by density or zoom.
            val s = 6f

            // 三角形（朝上）
            val tri = Path()
            tri.moveTo(cx, cy - s)
            // 0.866 and 0.5 place the three corners 120° apart at distance s from the center,
            // giving an equilateral triangle pointing up.
            tri.lineTo(cx + s * 0.866f, cy + s * 0.5f)
            tri.lineTo(cx - s * 0.866f, cy + s * 0.5f)
            tri.close()
            canvas.drawPath(tri, p)

            // Waypoint identifiers appear only from zoom 11, one level after the symbols.
            if (zoom >= 11) {
                canvas.drawText(wp.ident, cx + s + 3, cy + 4, textPaint)
            }
        }
    }

    private fun drawAirways(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // Airway lines are 2 px from zoom 10, 1 px below.
        val lineWidth = if (zoom >= 10) 2f else 1f
        val pHigh = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = lineWidth
            color = if (dark) airwayHighColorDark else airwayHighColor
        }
        val pLow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = lineWidth
            color = if (dark) airwayLowColorDark else airwayLowColor
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
            textSize = 9f * labelScale * density
            color = if (dark) airwayTextColorDark else airwayTextColorLight
        }

        for (aw in airways) {
            // "H"/"HIGH" and "L"/"LOW" are normalized; any other or unknown level is treated as
            // high.
            val level = when (aw.level) {
                "H", "HIGH" -> "HIGH"
                "L", "LOW" -> "LOW"
                else -> "HIGH"
            }
            // Each segment is skipped when its own class is switched off, so the two flags filter
            // independently.
            if ((level == "HIGH" && !showAirwaysHigh) || (level == "LOW" && !showAirwaysLow)) continue
            val p = if (level == "HIGH") pHigh else pLow

            // 航路段直线
            val pFrom = geoToScreen(mapView, aw.fromLat, aw.fromLon)
            val pTo = geoToScreen(mapView, aw.toLat, aw.toLon)
            canvas.drawLine(pFrom[0], pFrom[1], pTo[0], pTo[1], p)

            // 名称标注 — 缩放 >= 9
            if (zoom >= 9 && aw.name.isNotEmpty()) {
                // The name is drawn at the segment midpoint, so a name repeats once per segment.
                val midX = (pFrom[0] + pTo[0]) / 2f
                val midY = (pFrom[1] + pTo[1]) / 2f
                canvas.drawText(aw.name, midX + 3, midY - 3, textPaint)
            }
        }
    }

    // ====== ILS 计算辅助 ======

    /** 从 (lat, lon) 出发，沿 bearing 方向飞 distNm 海里，返回终点 [lat, lon] */
    private fun endpointLatLon(lat: Double, lon: Double, distNm: Double, bearingDeg: Double): DoubleArray {
        // Great-circle destination point on a sphere; d is the angular distance in radians.
        // Example: 60 nm due north from the equator gives d = 0.01744 rad and lat2 = 0.9994°, with
        // unchanged longitude.
        val R = 3440.065 // 地球半径（nm）
        val d = distNm / R
        val radLat = Math.toRadians(lat)
        val radBearing = Math.toRadians(bearingDeg)
        val lat2 = Math.toDegrees(asin(
            sin(radLat) * cos(d) + cos(radLat) * sin(d) * cos(radBearing)
        ))
        // atan2 keeps the longitude step correct in every quadrant of the bearing.
        val lng2 = lon + Math.toDegrees(atan2(
            sin(radBearing) * sin(d) * cos(radLat),
            cos(d) - sin(radLat) * sin(Math.toRadians(lat2))
        ))
        return doubleArrayOf(lat2, lng2)
    }

    // ====== ILS 下滑道绘制 ======
    // 绘制：羽毛（三角形或四边形）+ 跑道延长线虚线 + 标识标注

    private fun drawIls(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // This count feeds only the log line below, which runs on every ILS draw.
        val ilsCount = navaids.count { it.type == "ILS" && it.ilsHeading > 0 }
        Log.w(tag, "drawIls: total=${navaids.size} ils=$ilsCount show=$showIls zoom=$zoom")
        val symbolColor = if (dark) ilsColorDark else ilsColor
        val fillColor = if (dark) ilsFillColorDark else ilsFillColor

        // 羽毛轮廓画笔
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f; color = symbolColor
        }
        // 填充画笔（半透明）
        val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = fillColor
        }
        // 跑道延长线虚线画笔
        val dashP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 1.5f; color = symbolColor
            pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
        }
        // 标识标注画笔
        val textP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
            textSize = 10f * labelScale * density; color = symbolColor
        }

        // At most 50 qualifying ILS records are drawn; entries filtered out by the next check do
        // not count.
        var count = 0 // 避免线过多，进一步控制显示
        val maxIls = 50
        for (nav in navaids) {
            // Records with a heading of 0 or less are skipped, so an ILS stored with heading
            // exactly 0 is never drawn.
            if (nav.type != "ILS" || nav.ilsHeading <= 0) continue
            if (++count > maxIls) break

            // 方位角反向 180°，羽毛画在航向的反方向
            val heading = nav.ilsHeading
            // 下滑道宽度，默认 DEFAULT_ILS_WIDTH_DEG
            val ilsWidth = if (nav.ilsWidth > 0) nav.ilsWidth else DEFAULT_ILS_WIDTH_DEG
            // The reciprocal places the feather on the approach side, e.g. heading 90 draws toward
            // 270 and heading 270 gives 450, wrapped to 90.
            val drawHdg = (heading + 180.0).let { if (it >= 360) it - 360 else it }

            // 羽毛两端点
            val len = FEATHER_LEN_NM
            // The feather edges lie at drawHdg ± half the width, each 9 nm long; width 4 on
            // drawHdg 270 gives bearings 268 and 272.
            val pt1Wgs = endpointLatLon(nav.lat, nav.lon, len, drawHdg - ilsWidth / 2)
            val pt2Wgs = endpointLatLon(nav.lat, nav.lon, len, drawHdg + ilsWidth / 2)

            // 坐标变换
            val basePx = geoToScreen(mapView, nav.lat, nav.lon)
            val pt1 = geoToScreen(mapView, pt1Wgs[0], pt1Wgs[1])
            val pt2 = geoToScreen(mapView, pt2Wgs[0], pt2Wgs[1])
            // Pixel width of the far edge and pixel length from the base to its midpoint drive the
            // skip test and the notch depth.
            val widthPx = sqrt((pt1[0] - pt2[0]).toDouble().pow(2) + (pt1[1] - pt2[1]).toDouble().pow(2))
            val edgeMidX = (pt1[0] + pt2[0]) / 2.0
            val edgeMidY = (pt1[1] + pt2[1]) / 2.0
            val fanLen = sqrt((basePx[0] - edgeMidX).pow(2) + (basePx[1] - edgeMidY).pow(2))
            // Feathers under 15 px long are skipped, label included.
            if (fanLen < 15) continue // 太近, 跳过
            // 中线点：从羽毛末端按屏幕宽度回缩，最多回缩一半长度
            val midOffset = len - min(widthPx / 2.0 * len / fanLen, len * 0.5)

            // The midpoint sits back from the far edge by half the far-edge screen width converted
            // to nm, capped at half the length. Example: fanLen 200 px and widthPx 28 give 14 × 9
            // / 200 = 0.63 nm, so midOffset = 8.37 nm.
            val midWgs = endpointLatLon(nav.lat, nav.lon, midOffset, drawHdg)
            val midPx = geoToScreen(mapView, midWgs[0], midWgs[1])

            // 有下滑道：三角形 + 末端折线；无下滑道：四边形 base → pt1 → mid → pt2
            if (nav.ilsHasGs) {
                // With a glide slope, a filled triangle plus a notch pt1 → mid → pt2; without one,
                // the quadrilateral below is filled with the notch built in.
                val tri = Path()
                tri.moveTo(basePx[0], basePx[1])
                tri.lineTo(pt1[0], pt1[1])
                tri.lineTo(pt2[0], pt2[1])
                tri.close()
                // Fill first, then the outline, so the translucent fill does not cover the edge.
                canvas.drawPath(tri, fillP)
                canvas.drawPath(tri, p)

                // 末端折线
                canvas.drawLine(pt1[0], pt1[1], midPx[0], midPx[1], p)
                canvas.drawLine(midPx[0], midPx[1], pt2[0], pt2[1], p)
                // 跑道延长线
                canvas.drawLine(basePx[0], basePx[1], midPx[0], midPx[1], dashP)
            } else {
                val path = Path()
                path.moveTo(basePx[0], basePx[1])
                path.lineTo(pt1[0], pt1[1])
                path.lineTo(midPx[0], midPx[1])
                path.lineTo(pt2[0], pt2[1])
                path.close()
                canvas.drawPath(path, fillP)
                canvas.drawPath(path, p)
                // 跑道延长线（虚线）
                canvas.drawLine(basePx[0], basePx[1], midPx[0], midPx[1], dashP)
            }

            // 标识标注 — 羽毛足够长才显示
            if (fanLen > 30) {
                // The identifier is centered between the base and the notch point, along the
                // centerline.
                val mx = (basePx[0] + midPx[0]) / 2f
                val my = (basePx[1] + midPx[1]) / 2f
                var textAngle = Math.toDegrees(atan2(midPx[1] - basePx[1], midPx[0] - basePx[0]).toDouble()).toFloat()
                // Angles beyond ±90° are turned by 180° so the text never reads upside down, e.g.
                // -135° becomes 45°.
                if (kotlin.math.abs(textAngle) > 90f) textAngle += 180f
                canvas.save()
                canvas.translate(mx, my)
                canvas.rotate(textAngle)
                canvas.drawText(nav.ident, 8f, -5f, textP)
                // Restore undoes the translate and rotate so later feathers draw in unrotated
                // coordinates.
                canvas.restore()
            }
        }
    }

    /**
     * Caches the offline diagram for the last nearest airport, so the four provider queries run
     * only when that airport changes.
     */
    private var diagramCacheIcao = ""
    private var diagramCacheDetail: OnlineNavProvider.AirportDetailData? = null

    /** 绘制机场平面图（滑行道 + 停机位 + 管制台） */
    private fun drawAirportDiagram(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        // Online mode uses airportDiagram as set; if it is null the diagram is skipped.
        val detail: OnlineNavProvider.AirportDetailData = (if (useOnline) {
            airportDiagram
        } else {
            // offline: query airport nearest to map center
            val center = mapView.mapCenter
            var nearestIcao = ""
            var nearestDistSq = Double.MAX_VALUE
            for (apt in airports) {
                // Airports with no runways are never chosen as the diagram airport.
                if (apt.runwayCount == 0) continue
                val dLat = apt.lat - center.latitude
                val dLon = apt.lon - center.longitude
                // Squared differences in degrees with no cosine scaling, so ranking is by flat
                // lat/lon distance; the nearest airport wins and ties keep the first found.
                val dSq = dLat * dLat + dLon * dLon
                if (dSq < nearestDistSq) {
                    nearestDistSq = dSq
                    nearestIcao = apt.icao
                }
            }
            // No candidate airport means no diagram this frame.
            if (nearestIcao.isEmpty()) return
            val isCached = nearestIcao == diagramCacheIcao
            if (!isCached) {
                // The ICAO is recorded before the queries, so the next frame treats it as cached.
                diagramCacheIcao = nearestIcao
                val p = provider ?: return
                val nodes = p.queryTaxiwayNodes(nearestIcao)
                val edges = p.queryTaxiwayEdges(nearestIcao)
                val parks = p.queryParkings(nearestIcao)
                val tower = p.queryTower(nearestIcao)
                diagramCacheDetail = OnlineNavProvider.AirportDetailData(nearestIcao, nodes, edges, parks, tower)
            }
            diagramCacheDetail
        }) ?: return

        // sf 根据 zoom 调整线宽
        val sf = when {
            // Stroke scale by zoom; drawAirportDiagram runs only from zoom 12, which gets 0.5.
            zoom >= 16 -> 1.25
            zoom >= 15 -> 1.0
            zoom >= 14 -> 0.75
            zoom >= 13 -> 0.625
            else -> 0.5
        }
        // Example: zoom 12 gives 1 px taxiways and 2 px runway edges, zoom 16 gives 2.5 px and 5
        // px; neither goes below 1 px.
        val strokeTaxiway = (2.0 * sf).coerceAtLeast(1.0).toFloat()
        val strokeRunway = (4.0 * sf).coerceAtLeast(1.0).toFloat()

        val taxiwayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeTaxiway
            color = if (dark) Color.parseColor("#555555") else Color.parseColor("#888888")
            strokeCap = Paint.Cap.ROUND
        }
        val runwayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeRunway
            color = if (dark) Color.parseColor("#666666") else Color.parseColor("#444444")
            strokeCap = Paint.Cap.ROUND
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE
            textSize = 8f * labelScale * density
            color = if (dark) Color.parseColor("#AAAAAA") else Color.parseColor("#555555")
        }
        val parkingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = Color.parseColor("#64C86464")
        }
        val parkingStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = sf.coerceAtLeast(1.0).toFloat()
            color = if (dark) Color.parseColor("#88CC88") else Color.parseColor("#336633")
        }
        val parkingLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE
            textSize = 7f * labelScale * density
            color = if (dark) Color.parseColor("#88CC88") else Color.parseColor("#336633")
        }
        val towerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL; color = Color.RED
        }
        val towerStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = sf.coerceAtLeast(1.0).toFloat(); color = Color.BLACK
        }

        // 停机位符号半边长
        val pkSize = (4.0 * sf).roundToInt()
        val towerR = (4.0 * sf).toFloat() // 管制台半径

        // 滑行道边
        if (detail.taxiwayNodes.isNotEmpty()) {
            // Nodes are indexed by id for the edge lookup; an edge whose endpoint id is missing
            // from the map is skipped.
            val nodeMap = detail.taxiwayNodes.associateBy { it.nodeId }
            for (edge in detail.taxiwayEdges) {
                val n1 = nodeMap[edge.fromNodeId] ?: continue
                val n2 = nodeMap[edge.toNodeId] ?: continue
                val isRunway = edge.restriction == "runway"
                // Parking edges are not drawn; runway edges use the thicker, darker paint.
                if (edge.restriction == "parking") continue
                val paint = if (isRunway) runwayPaint else taxiwayPaint
                val p1 = geoToScreen(mapView, n1.lat, n1.lon)
                val p2 = geoToScreen(mapView, n2.lat, n2.lon)
                canvas.drawLine(p1[0], p1[1], p2[0], p2[1], paint)
                // 滑行道编号标注（缩放 >= 15）
                val taxiwayName = edge.taxiwayName
                // Taxiway names appear at zoom 15 and above, once per edge at its midpoint.
                if (zoom >= 15 && !taxiwayName.isNullOrEmpty()) {
                    val mx = (p1[0] + p2[0]) / 2f
                    val my = (p1[1] + p2[1]) / 2f
                    canvas.drawText(taxiwayName, mx + 3f, my - 3f, labelPaint)
                }
            }
        }

        // 停机位
        for (pk in detail.parkings) {
            // Parkings are drawn after all edges so their squares sit on top of taxiway lines.
            val pos = geoToScreen(mapView, pk.lat, pk.lon)
            // 绘制方块
            canvas.drawRect(pos[0] - pkSize, pos[1] - pkSize, pos[0] + pkSize, pos[1] + pkSize, parkingPaint)
            canvas.drawRect(pos[0] - pkSize, pos[1] - pkSize, pos[0] + pkSize, pos[1] + pkSize, parkingStroke)
            // Parking names appear only at zoom 17 and above.
            if (zoom >= 17 && pk.name.isNotEmpty()) {
                canvas.drawText(pk.name, pos[0] + pkSize + 2f, pos[1] - 2f, parkingLabel)
            }
        }

        // 管制台
        val tower = detail.tower
        // The tower marker is drawn last, over parkings and taxiways.
        if (tower != null) {
            val pos = geoToScreen(mapView, tower.lat, tower.lon)
            canvas.drawCircle(pos[0], pos[1], towerR, towerPaint)
            canvas.drawCircle(pos[0], pos[1], towerR, towerStroke)
        }
    }

    // ====== 空域绘制 ======

    private fun airspaceColor(type: String): Int {
        // Types starting with CLASS_ share one color; RESTRICTED, PROHIBITED and DANGER share
        // another; every other type gets a third.
        return if (type.startsWith("CLASS_")) Color.parseColor("#0000FF")
        else if (type == "RESTRICTED" || type == "PROHIBITED") Color.parseColor("#FF0000")
        else if (type == "DANGER") Color.parseColor("#FF0000")
        else Color.parseColor("#808080")
    }

    /**
     * FIR, MOA, UIR and DANGER boundaries are dashed; every other type returns null and stays
     * solid.
     */
    private fun airspacePenStyle(type: String): DashPathEffect? {
        return when (type) {
            "FIR", "MOA", "UIR", "DANGER" -> DashPathEffect(floatArrayOf(8f, 4f), 0f)
            else -> null // 实线
        }
    }

    /**
     * Offline airspaces from the provider query; cleared by setOnlineData.
     */
    private var airspaces = emptyList<NavdataProvider.Airspace>()

    private fun drawAirspaces(canvas: Canvas, mapView: MapView, zoom: Double, dark: Boolean) {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
            textSize = 9f * labelScale * density
        }

        // Picks the online or offline list; this local name shadows the field for the rest of the
        // method.
        val airspaces = if (useOnline) onlineAirspaces else this.airspaces
        for (aspace in airspaces) {
            // Boundaries with fewer than three points cannot form an area and are skipped.
            if (aspace.boundary.size < 3) continue

            val color = airspaceColor(aspace.type)
            // Fill uses the stroke color at alpha 25 out of 255, so overlapping airspaces stay
            // readable.
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                this.color = Color.argb(25, Color.red(color), Color.green(color), Color.blue(color))
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.5f
                this.color = color
            }
            airspacePenStyle(aspace.type)?.let { strokePaint.pathEffect = it }

            val path = Path()
            // Each boundary entry is read as [lat, lon].
            val first = geoToScreen(mapView, aspace.boundary[0][0], aspace.boundary[0][1])
            path.moveTo(first[0], first[1])
            for (i in 1 until aspace.boundary.size) {
                val pt = geoToScreen(mapView, aspace.boundary[i][0], aspace.boundary[i][1])
                path.lineTo(pt[0], pt[1])
            }
            // Closing the path joins the last point back to the first, so boundaries need not
            // repeat the start point.
            path.close()

            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)

            // 空域标签
            if (zoom >= 9) {
                // The label sits at the plain average of the projected vertices, which projects
                // every vertex twice more per airspace.
                val cx = aspace.boundary.map { geoToScreen(mapView, it[0], it[1])[0] }.average().toFloat()
                val cy = aspace.boundary.map { geoToScreen(mapView, it[0], it[1])[1] }.average().toFloat()
                textPaint.color = color
                var label = aspace.name
                // Altitudes are appended when either limit is positive, e.g. bottom 0 and top
                // 10000 give "NAME 0-10000ft".
                if (aspace.bottomAlt > 0 || aspace.topAlt > 0) label += " ${aspace.bottomAlt}-${aspace.topAlt}ft"
                canvas.drawText(label, cx, cy, textPaint)
            }
        }
    }

    // ====== 点击 ======

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        // With airports hidden, taps pass through to other overlays.
        if (!showAirports) return false
        val tapGeo = mapView.projection.fromPixels(e.x.toInt(), e.y.toInt()) as GeoPoint

        // 查找最近的机场
        var bestDist = Double.MAX_VALUE
        var bestApt: NavdataProvider.Airport? = null
        // Each airport is projected and compared in screen pixels; only those within 40 px qualify
        // and the closest wins.
        for (apt in airports) {
            val sp = geoToScreen(mapView, apt.lat, apt.lon)
            val sdx = sp[0] - e.x; val sdy = sp[1] - e.y
            val sd = sqrt((sdx * sdx + sdy * sdy).toDouble())
            if (sd < bestDist && sd < 40) {
                bestDist = sd; bestApt = apt
            }
        }

        // Returning true consumes the tap; when no airport is close enough, false lets the map
        // handle it.
        bestApt?.let { onAirportClicked?.invoke(it.icao); return true }
        return false
    }
}
