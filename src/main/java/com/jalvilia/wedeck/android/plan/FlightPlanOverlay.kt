/*
 * Draws a flight plan on an osmdroid map as dashed, type-coloured legs between consecutive
 * waypoints, with a dot and label at each waypoint, or a racetrack holding pattern instead of the
 * dot where fixRole is HOLD. Callers set waypoints and needsGcjOffset, and osmdroid calls draw on
 * each redraw. draw projects every waypoint to screen pixels once, then makes a line pass followed
 * by a marker-and-label pass. Hold turn direction comes from the bearing between an approach
 * reference point and the hold, and the racetrack size follows the map zoom. The density passed in
 * scales only the label text.
 */
package com.jalvilia.wedeck.android.plan

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface

import com.jalvilia.wedeck.android.map.Gcj02

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * 航线 osmdroid 覆盖层。
 * 航段按类型着色的虚线；ORIG/DEST=绿色圆点；SID/STAR=粉色；APP=橙黄色；航路=青色；HOLD=红色跑道形盘旋图。
 */
class FlightPlanOverlay(private val density: Float) : Overlay() {

    /**
     * type picks the colour through the ORIG, DEST, SID, STAR and APP strings; a fixRole of "HOLD"
     * switches to the racetrack, and heading is only read for holds.
     */
    data class PlanWaypoint(
        val lat: Double,
        val lon: Double,
        val ident: String,
        val type: String,
        val fixRole: String = "",
        val heading: Double = 0.0,
    )

    var waypoints: List<PlanWaypoint> = emptyList()
    /** Off for base maps without GCJ-02 tiles: the plan is then drawn at its WGS-84 positions. */
    var needsGcjOffset = true

    // SID/STAR #FF50C8，APP #FFC800，航路 #00C8FF，ORIG/DEST #00FF64=绿，HOLD #FF3C28=红橙
    private val sidStarColor = Color.parseColor("#FF50C8")
    private val appColor     = Color.parseColor("#FFC800")
    private val enrColor     = Color.parseColor("#00C8FF")
    private val origDestColor= Color.parseColor("#00FF64")
    private val holdColor    = Color.parseColor("#FF3C28")

    /**
     * Checks run in order, so SID or STAR on either end wins over APP: ORIG to ENR is pink, ENR to
     * APP orange, ENR to DEST cyan, and ORIG to APP orange because the APP test comes before the
     * ORIG one.
     */
    private fun segmentColor(fromType: String, toType: String): Int =
        when {
            fromType == "SID" || toType == "SID"   -> sidStarColor
            fromType == "STAR" || toType == "STAR"  -> sidStarColor
            fromType == "APP" || toType == "APP"    -> appColor
            fromType == "ORIG"                      -> sidStarColor
            else                                    -> enrColor
        }

    /**
     * The HOLD role is tested before type, so a hold on an APP waypoint is red rather than orange.
     */
    private fun waypointColor(wp: PlanWaypoint): Int =
        when {
            wp.fixRole == "HOLD"                               -> holdColor
            wp.type == "ORIG" || wp.type == "DEST"             -> origDestColor
            wp.type == "SID" || wp.type == "STAR"              -> sidStarColor
            wp.type == "APP"                                   -> appColor
            else                                               -> enrColor
        }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // The shadow pass is skipped, and with a single waypoint not even its dot is drawn.
        if (shadow || waypoints.size < 2) return
        // WGS-84 is shifted to GCJ-02 (if needed) before projection; pts stays index-aligned with waypoints.
        val pts = waypoints.map { wp ->
            val gcj = Gcj02.plot(wp.lat, wp.lon, needsGcjOffset)
            mapView.projection.toPixels(GeoPoint(gcj[0], gcj[1]), null)
        }
        // ── 分段连线：全部为虚线，与 HOLD 相连的航段不画 ─────────────────────
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3f
            pathEffect = DashPathEffect(floatArrayOf(12f, 6f), 0f)
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        for (i in 0 until pts.size - 1) {
            // A HOLD in the middle of the list leaves a gap, since neither the leg into it nor the
            // leg out of it is drawn.
            if (waypoints[i].fixRole == "HOLD" || waypoints[i+1].fixRole == "HOLD") continue
            linePaint.color = segmentColor(waypoints[i].type, waypoints[i+1].type)
            canvas.drawLine(pts[i].x.toFloat(), pts[i].y.toFloat(),
                            pts[i+1].x.toFloat(), pts[i+1].y.toFloat(), linePaint)
        }
        // ── 节点标记 + 标签 ────────────────────────────────────────────────
        val dotPaint  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.MONOSPACE; isFakeBoldText = true
            // Only the label size follows density; dot radius, line width and label offset stay in
            // raw pixels.
            textSize = 10f * density
        }
        for (i in pts.indices) {
            val wp = waypoints[i]
            val col = waypointColor(wp)
            if (wp.fixRole == "HOLD") {
                // 盘旋点：绘制跑道形盘旋图 + 方向箭头
                val hdg   = wp.heading
                val zoom  = mapView.zoomLevelDouble
                val isCW  = computeHoldClockwise(wp, waypoints)
                drawRacetrack(canvas, pts[i].x.toFloat(), pts[i].y.toFloat(), col, hdg, isCW, zoom)
            } else {
                dotPaint.color = col
                canvas.drawCircle(pts[i].x.toFloat(), pts[i].y.toFloat(), 5f, dotPaint)
            }
            // 标签颜色跟随 col；fixRole 非空时标注 ident（fixRole）
            textPaint.color = col
            val label = if (wp.fixRole.isNotEmpty()) "${wp.ident} (${wp.fixRole})" else wp.ident
            // The label can only be empty when both ident and fixRole are empty; the waypoint then
            // gets a marker but no text.
            if (label.isNotEmpty()) {
                canvas.drawText(label, pts[i].x + 7f, pts[i].y - 7f, textPaint)
            }
        }
    }

    /**
     * 判断 HOLD 盘旋方向：isCW = true（向右转）。
     * 规则：从跑道 MAPt 指向盘旋中心的方位，减去航向 H，sin≤0 → 右转。
     * 找不到跑道参考点时默认右转。
     */
    private fun computeHoldClockwise(holdWp: PlanWaypoint, allWp: List<PlanWaypoint>): Boolean {
        // A heading of exactly 0.0 is taken as absent, so a true-north heading also gets right
        // turns.
        if (holdWp.heading == 0.0) return true   // 无航向信息，默认右转
        // 找跑道 MAPt（APP fixRole=MAPt）；fallback 到最后一个非 HOLD 且纬度非零的 APP 点
        val rwy = allWp.firstOrNull { it.type == "APP" && it.fixRole == "MAPt" }?.takeIf { it.lat != 0.0 }
            ?: allWp.lastOrNull { it.type == "APP" && it.fixRole != "HOLD" && it.lat != 0.0 }
            ?: return true
        val rwyLat  = rwy.lat
        val rwyLon  = rwy.lon
        val brg     = bearingDeg(rwyLat, rwyLon, holdWp.lat, holdWp.lon)
        // Example: hold due north of the reference (brg 0) with heading 90 gives rel -90 and sin
        // -1, so right turns; due south (brg 180) gives rel 90 and sin 1, so left turns; brg equal
        // to heading gives sin 0 and right turns.
        val rel     = brg - holdWp.heading   // 盘旋中心方位 − 航向
        return sin(Math.toRadians(rel)) <= 0
    }

    /**
     * Initial great-circle bearing from the first point to the second; atan2 yields -180..180, and
     * adding 360 before the modulo maps it to [0, 360), so -90 becomes 270.
     */
    private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = Math.toRadians(lon2 - lon1)
        val y    = sin(dLon) * cos(Math.toRadians(lat2))
        val x    = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
                   sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /**
     * 按缩放级别返回盘旋图尺寸倍率。
     * 所有 Paint 尺寸直接乘以此倍率，不使用 canvas.scale()。
     */
    private fun holdZoomScale(zoom: Double): Double = when (zoom.toInt()) {
        in Int.MIN_VALUE..9 -> 0.40
        // Zoom is truncated, so 12.9 still uses 1.0; everything at 9 or below uses 0.40, and 16 or
        // above uses 2.0.
        10   -> 0.55
        11   -> 0.75
        12   -> 1.0
        13   -> 1.2
        14   -> 1.45
        15   -> 1.7
        else -> 2.0
    }

    private fun drawRacetrack(canvas: Canvas, cx: Float, cy: Float, color: Int,
                              heading: Double, clockwise: Boolean, zoom: Double) {
        // 缩放倍率一次性乘到所有尺寸，不用 canvas.scale()
        val s  = holdZoomScale(zoom).toFloat()
        // At zoom 14, s is 1.45, giving straights 60.9 px long and end arcs of radius 20.3 px.
        val rx = 21f * s   // zoom 12 时直线半长 21px
        val ry = 14f * s

        // save and restore bracket the translate and rotate, so the label drawn afterwards in draw
        // stays in map pixel coordinates.
        canvas.save()
        canvas.translate(cx, cy)
        // Straights lie along the local x axis, and canvas rotation is clockwise on screen, so
        // heading 90 needs no turn and heading 180 turns them to run north-south; a heading of 0.0
        // skips rotation and leaves the track east-west.
        if (heading != 0.0) canvas.rotate((heading - 90.0).toFloat())

        val lw   = 1.5f * s
        val dash = 8f * s
        val gap  = 5f * s

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = lw
            pathEffect = DashPathEffect(floatArrayOf(dash, gap), 0f)
        }
        val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = lw
        }

        // 跑道形：直线 + 两端半圆（上下两条直线均有弧接）
        // 左半圆（90°→270°）
        canvas.drawArc(RectF(-rx - ry, -ry, -rx + ry, ry), 90f, 180f, false, trackPaint)
        // 右半圆（-90°→90°）
        canvas.drawArc(RectF(rx - ry, -ry, rx + ry, ry), -90f, 180f, false, trackPaint)
        // 上直线
        canvas.drawLine(-rx, -ry, rx, -ry, trackPaint)
        // 下直线
        canvas.drawLine(-rx, ry, rx, ry, trackPaint)

        // 单线箭头（等比缩放）
        val aw = 5f * s;  val ah = 3f * s
        // With y pointing down, arrows heading right along the top and left along the bottom trace
        // a clockwise loop on screen; the else branch mirrors both.
        if (clockwise) {
            // 上直线：箭头尖在右端 (rx,-ry)，指向右
            canvas.drawLine(rx, -ry, rx - aw, -ry - ah, arrowPaint)
            canvas.drawLine(rx, -ry, rx - aw, -ry + ah, arrowPaint)
            // 下直线：箭头尖在左端 (-rx,ry)，指向左
            canvas.drawLine(-rx, ry, -rx + aw, ry - ah, arrowPaint)
            canvas.drawLine(-rx, ry, -rx + aw, ry + ah, arrowPaint)
        } else {
            // 上直线：箭头尖在左端 (-rx,-ry)，指向左
            canvas.drawLine(-rx, -ry, -rx + aw, -ry - ah, arrowPaint)
            canvas.drawLine(-rx, -ry, -rx + aw, -ry + ah, arrowPaint)
            // 下直线：箭头尖在右端 (rx,ry)，指向右
            canvas.drawLine(rx, ry, rx - aw, ry - ah, arrowPaint)
            canvas.drawLine(rx, ry, rx - aw, ry + ah, arrowPaint)
        }

        canvas.restore()
    }
}
