/*
 * Keeps the latest state and a bounded trail of past positions for each agent, and paints them
 * onto an osmdroid map on every draw pass. Callers feed data through updateAgent, removeAgent and
 * clear, which must keep the two maps in step. draw walks every stored agent and projects its
 * position to pixels, running it through Gcj02 first while needsGcjOffset is set. It skips agents
 * well outside the view, then paints the trail, a two-minute speed vector, a triangle rotated to
 * the heading, and a text block. The show flags and setGcjOffset only affect the next draw.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.cos
import kotlin.math.sin

/**
 * Agent 态势覆盖层 — 模拟雷达屏幕效果
 *
 * 渲染内容（按绘制顺序）：
 * ① 航迹历史点 (Track History) — 渐淡圆点
 * ② 速度矢量线 (Velocity Vector) — 虚线指向预计位置
 * ③ 目标图标 (Aircraft Symbol) — 朝航向旋转的三角形
 * ④ 数据块 (Data Block) — leader-line + 带边框文本标签
 *
 * 支持 WGS84→GCJ-02 坐标转换
 */
class AgentRadarOverlay(private val density: Float, private val tagScale: Float) : Overlay() {

    /**
     * Snapshot of one agent. alt is divided by 100 to give a flight level, groundSpeed is treated
     * as knots for the vector, and selected switches the colour from green to gold.
     */
    data class AgentData(
        val agentId: String,
        val callsign: String,
        val lat: Double,
        val lon: Double,
        val alt: Double = 0.0,
        val heading: Double = 0.0,
        val groundSpeed: Double = 0.0,
        val verticalSpeed: Double = 0.0,
        val selected: Boolean = false
    )

    /**
     * Keyed by agentId, so a later update replaces the earlier state for that agent.
     */
    private val agents = mutableMapOf<String, AgentData>()
    /**
     * Raw lat/lon pairs, oldest first, kept per agentId apart from the agents map, so removal has
     * to clear both.
     */
    private val trackHistory = mutableMapOf<String, MutableList<Pair<Double, Double>>>()
    /**
     * Defaults to true, so positions are converted unless the caller turns this off.
     */
    private var needsGcjOffset = true
    /**
     * Limits each trail to 120 points; the oldest point is dropped once this is exceeded.
     */
    private val MAX_TRACK_POINTS = 120

    /** 是否显示航迹历史 */
    var showTracks: Boolean = true
    /** 是否显示数据块 */
    var showDataBlocks: Boolean = true
    /** 是否显示速度矢量 */
    var showSpeedVectors: Boolean = true

    fun setGcjOffset(needs: Boolean) { needsGcjOffset = needs }

    fun updateAgent(data: AgentData) {
        // A position of exactly 0.0/0.0 is treated as having no fix: the update is ignored and the
        // previous state and trail stay as they were.
        if (data.lat == 0.0 && data.lon == 0.0) return
        agents[data.agentId] = data
        // An identical position is still appended on every call, so a stationary agent fills its
        // trail with duplicates.
        val track = trackHistory.getOrPut(data.agentId) { mutableListOf() }
        track.add(Pair(data.lat, data.lon))
        // Points are added one at a time, so removing a single point is enough to keep the size at
        // MAX_TRACK_POINTS.
        if (track.size > MAX_TRACK_POINTS) track.removeAt(0)
    }

    fun removeAgent(agentId: String) {
        agents.remove(agentId)
        trackHistory.remove(agentId)
    }

    fun clear() {
        agents.clear()
        trackHistory.clear()
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow || agents.isEmpty()) return

        for (ac in agents.values) {
            val (plotLat, plotLon) = if (needsGcjOffset) {
                val gcj = Gcj02.wgs84ToGcj02(ac.lat, ac.lon)
                gcj[0] to gcj[1]
            } else ac.lat to ac.lon

            // Passing null makes the projection return a new Point.
            val screenPos = mapView.projection.toPixels(GeoPoint(plotLat, plotLon), null) ?: continue
            val viewWidth = mapView.width
            val viewHeight = mapView.height
            // Allows a 100 px margin so icons just off the edge still draw; with a 1080 px width,
            // x = 1150 is drawn and x = 1181 is skipped. A skipped agent also loses its trail and
            // vector.
            if (screenPos.x < -100 || screenPos.x > viewWidth + 100 || screenPos.y < -100 || screenPos.y > viewHeight + 100) continue

            val color = if (ac.selected) Color.parseColor("#FFD700") else Color.parseColor("#00E000")

            // ① 航迹历史点
            if (showTracks) drawTrack(canvas, mapView, ac.agentId, color)

            // ② 速度矢量线
            if (showSpeedVectors && ac.groundSpeed > 10) {
                // Receives the WGS84 position: drawSpeedVector converts the start, the end and the
                // ticks alike. Only agents faster than 10 kt get a vector.
                drawSpeedVector(canvas, mapView, ac.lat, ac.lon, ac.heading, ac.groundSpeed, color)
            }

            // ③ 目标图标
            drawAircraftIcon(canvas, screenPos.x.toFloat(), screenPos.y.toFloat(), ac.heading, color)

            // ④ 数据块
            if (showDataBlocks) drawDataBlock(canvas, screenPos.x.toFloat(), screenPos.y.toFloat(), ac, color)
        }
    }

    // ══════════════════════════════════════════════════════════════
    // ① 航迹历史点 — 光点渐淡
    // ══════════════════════════════════════════════════════════════
    private fun drawTrack(canvas: Canvas, mapView: MapView, agentId: String, color: Int) {
        // The newest point is left out below, so a trail needs at least 2 points to draw anything.
        val track = trackHistory[agentId] ?: return
        if (track.size < 2) return

        // take(size - 1) drops the newest point, which is the agent's current position under the
        // icon.
        for ((i, point) in track.withIndex().take(track.size - 1)) {
            val (lat, lon) = point
            val (plotLat, plotLon) = if (needsGcjOffset) {
                val gcj = Gcj02.wgs84ToGcj02(lat, lon); gcj[0] to gcj[1]
            } else lat to lon

            val pos = mapView.projection.toPixels(GeoPoint(plotLat, plotLon), null) ?: continue
            // Older points get a lower ratio. With 120 points, i = 0 gives ratio ≈ 0.008, alpha 0
            // and radius ≈ 2. i = 118 gives ratio ≈ 0.992, alpha 250 and radius ≈ 3.97.
            val ratio = (i + 1).toDouble() / track.size
            val alpha = (255 * ratio * ratio).toInt().coerceIn(0, 255)
            val radius = (2 + 2 * ratio * ratio).toFloat()

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
                style = Paint.Style.FILL
            }
            canvas.drawCircle(pos.x.toFloat(), pos.y.toFloat(), radius, paint)
        }
    }

    // ══════════════════════════════════════════════════════════════
    // ② 速度矢量线 — 虚线 + 预计位置标记
    // ══════════════════════════════════════════════════════════════
    private fun drawSpeedVector(canvas: Canvas, mapView: MapView, lat: Double, lon: Double,
                                heading: Double, groundSpeed: Double, color: Int) {
        // Flat-earth estimate: one nautical mile is 1/60° of latitude, and the longitude step is
        // widened by 1/cos(lat), so at 60° lonPerNm is 1/30.
        val headingRad = Math.toRadians(heading)
        val distPerMin = groundSpeed / 60.0  // nm/min
        val latPerNm = 1.0 / 60.0
        val lonPerNm = latPerNm / cos(Math.toRadians(lat))

        // 2 分钟预计位置
        val pLat = lat + 2 * distPerMin * cos(headingRad) * latPerNm
        // Example: heading 90 and 480 kt give 8 nm/min, so 16 nm in 2 minutes. Latitude stays the
        // same and longitude grows by 16/60/cos(lat).
        val pLon = lon + 2 * distPerMin * sin(headingRad) * lonPerNm

        val (plotPLat, plotPLon) = if (needsGcjOffset) {
            val gcj = Gcj02.wgs84ToGcj02(pLat, pLon); gcj[0] to gcj[1]
        } else pLat to pLon

        // The start point goes through Gcj02.plot with the same flag, while the end point uses the
        // inline conversion above.
        val (plotLat, plotLon) = Gcj02.plot(lat, lon, needsGcjOffset)
        // If either end fails to project, the whole vector, ticks included, is skipped.
        val startPos = mapView.projection.toPixels(GeoPoint(plotLat, plotLon), null) ?: return
        val endPos = mapView.projection.toPixels(GeoPoint(plotPLat, plotPLon), null) ?: return

        // 虚线
        val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1f
            pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
        }
        canvas.drawLine(startPos.x.toFloat(), startPos.y.toFloat(), endPos.x.toFloat(), endPos.y.toFloat(), dashPaint)

        // 时间刻度标记（1分钟、2分钟处画短横线）
        val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 1.5f
        }
        val tickTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = 6f * density * tagScale; typeface = Typeface.MONOSPACE
        }

        // The minute-2 tick uses the same formula as pLat/pLon, so it lands on the end of the
        // dashed line.
        for (minute in 1..2) {
            val tLat = lat + distPerMin * minute * cos(headingRad) * latPerNm
            val tLon = lon + distPerMin * minute * sin(headingRad) * lonPerNm
            val (ptLat, ptLon) = if (needsGcjOffset) { val g = Gcj02.wgs84ToGcj02(tLat, tLon); g[0] to g[1] } else tLat to tLon
            val tPos = mapView.projection.toPixels(GeoPoint(ptLat, ptLon), null) ?: continue

            // 垂直短线
            val perpRad = headingRad + Math.PI / 2
            val hw = 4f
            // The tick is drawn across the track. perpRad is a bearing, so sin gives the x part and
            // cos the y part; the y terms have the opposite sign because canvas y grows downward.
            // The half-length of 4 px is not scaled by density.
            canvas.drawLine(tPos.x - sin(perpRad).toFloat() * hw, tPos.y + cos(perpRad).toFloat() * hw,
                tPos.x + sin(perpRad).toFloat() * hw, tPos.y - cos(perpRad).toFloat() * hw, tickPaint)
            // The label sits 4 px right of and above the tick, not scaled by density.
            canvas.drawText("$minute", tPos.x.toFloat() + 4, tPos.y.toFloat() - 4f, tickTextPaint)
        }
    }

    // ══════════════════════════════════════════════════════════════
    // ③ 目标图标 — 朝航向旋转的三角形
    // ══════════════════════════════════════════════════════════════
    private fun drawAircraftIcon(canvas: Canvas, cx: Float, cy: Float, heading: Double, color: Int) {
        // save/restore keeps the rotation from leaking into the data block drawn afterwards.
        canvas.save()
        // Canvas rotation is clockwise in degrees about the icon centre, so heading 0 leaves the
        // nose pointing up the screen.
        canvas.rotate(heading.toFloat(), cx, cy)

        val path = Path().apply {
            // The shape is 16 px wide and 22 px tall in raw pixels, with no scaling by density or
            // tagScale.
            moveTo(cx, cy - 12f)       // 机头
            lineTo(cx - 8f, cy + 10f)  // 左翼
            lineTo(cx, cy + 5f)        // 尾部凹口
            lineTo(cx + 8f, cy + 10f)  // 右翼
            close()
        }

        // 实心填充
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A half-transparent fill (alpha 150) lies under the opaque outline drawn next.
            this.color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color))
            style = Paint.Style.FILL
        }
        canvas.drawPath(path, fillPaint)

        // 边框
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 1.5f
        }
        canvas.drawPath(path, paint)

        canvas.restore()
    }

    // ══════════════════════════════════════════════════════════════
    // ④ 数据块 — leader-line + 两行带边框文本
    //    第 1 行：CALLSIGN（大字）
    //    第 2 行：↑FL350 470kt（等宽字）
    // ══════════════════════════════════════════════════════════════
    private fun drawDataBlock(canvas: Canvas, cx: Float, cy: Float, ac: AgentData, color: Int) {
        // An empty callsign falls back to the first 8 characters of agentId.
        val callsign = ac.callsign.ifEmpty { ac.agentId.take(8) }
        // toInt truncates toward zero, so alt 35049 gives 350.
        val fl = (ac.alt / 100).toInt()
        val gs = ac.groundSpeed.toInt()
        // Vertical speeds from -100 to 100 inclusive show no arrow.
        val vsArrow = when {
            ac.verticalSpeed > 100 -> "↑"
            ac.verticalSpeed < -100 -> "↓"
            else -> ""
        }

        val line1 = callsign
        // Example: alt 35000, speed 470.4 and vertical speed 1500 give "↑FL350 470kt".
        // String.format uses the default locale.
        val line2 = "${vsArrow}FL${String.format("%03d", fl)} ${gs}kt"

        // 画笔
        val tp1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = 14f * density * tagScale; typeface = Typeface.DEFAULT_BOLD
        }
        val tp2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textSize = 13f * density * tagScale; typeface = Typeface.MONOSPACE
        }

        // 计算尺寸
        val w1 = tp1.measureText(line1)
        val w2 = tp2.measureText(line2)
        // The block is as wide as the wider of the two lines.
        val tw = maxOf(w1, w2)
        val th1 = tp1.fontMetrics.let { it.descent - it.ascent }
        val th2 = tp2.fontMetrics.let { it.descent - it.ascent }
        // The total height is the two line heights plus a gap of 5 × density × tagScale.
        val totalH = th1 + th2 + (5f * density * tagScale)

        // 数据块定位（右侧，垂直居中）
        val blockX = cx + 13f * density * tagScale
        val blockY = cy - totalH / 2

        // leader-line — 从图标到数据块左缘的虚线
        val leaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.argb(180, Color.red(color), Color.green(color), Color.blue(color))
            style = Paint.Style.STROKE; strokeWidth = 1f
            pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
        }
        // blockY + totalH / 2 equals cy, so the leader line is horizontal. It stops just short of
        // the block's left edge.
        canvas.drawLine(cx, cy, blockX - 1f * density * tagScale, blockY + totalH / 2, leaderPaint)

        // 背景矩形
        val padding = 3f * density * tagScale
        // Padding is 3 units on the left, 2 on the top and bottom, and 4 on the right, all scaled
        // by density and tagScale.
        val rect = RectF(blockX - padding, blockY - 2f * density * tagScale,
            blockX + tw + 4f * density * tagScale, blockY + totalH + 2f * density * tagScale)
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.argb(180, 0, 0, 0); style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))
            style = Paint.Style.STROKE; strokeWidth = 1f
        }
        // The background is drawn before the border so the border stays on top. The corner radius
        // of 3 px is not scaled.
        canvas.drawRoundRect(rect, 3f, 3f, bgPaint)
        canvas.drawRoundRect(rect, 3f, 3f, borderPaint)

        // 文字
        val y1 = blockY + th1 - tp1.fontMetrics.descent
        canvas.drawText(line1, blockX, y1, tp1)
        // The second baseline sits one line height plus 3 px below the top of the first line.
        val y2 = blockY + th1 + 3f + th2 - tp2.fontMetrics.descent
        canvas.drawText(line2, blockX, y2, tp2)
    }
}
