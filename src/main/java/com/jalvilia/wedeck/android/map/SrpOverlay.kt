/*
 * Draws a flight plan's remaining route on an osmdroid map: a dashed line from the aircraft
 * through the waypoints still ahead, with a dot, an ident and an ETA in minutes at each waypoint.
 * The caller sets the public route, aircraft and offset fields, and each draw call reads them
 * afresh. The draw method first picks the active leg as the one with the smallest cross-track
 * distance. If the aircraft has passed that leg's end, it moves to the next leg. It then adds up
 * haversine distances from the aircraft, converts each point through Gcj02.plot and paints the
 * result.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 飞行计划剩余航段覆盖层。
 * 从本机位置沿活动航段之后的航点画航段线 (虚线, 紫色) + 航点标识 + 每个航点旁显示 ETA(分钟)。
 * 航点为 WGS84, 底图为 GCJ-02 时绘制前转换为 GCJ-02。
 */
class SrpOverlay(private val density: Float) : Overlay() {

    /**
     * One waypoint in degrees; when ident is empty, only the ETA is drawn beside it.
     */
    data class RoutePoint(val lat: Double, val lon: Double, val ident: String)

    /**
     * Fewer than two points draws nothing.
     */
    var routePoints: List<RoutePoint> = emptyList()
    var aircraftLat = 0.0
    var aircraftLon = 0.0
    var aircraftGs = 0.0  // kt, for ETA calculation
    /** Off for base maps without GCJ-02 tiles: points are then drawn at their WGS-84 positions. */
    var needsGcjOffset = true

    private val srpColor = Color.argb(200, 255, 0, 255) // SRP Magenta

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        if (routePoints.size < 2) return

        // GS too low → ETA unreliable, skip
        if (aircraftGs < 10) return

        val projection = mapView.projection

        // Find the active leg via cross-track distance minimization
        var bestLegIdx = -1
        var bestXte = 1e9
        for (i in 0 until routePoints.size - 1) {
            val lat1 = routePoints[i].lat; val lon1 = routePoints[i].lon
            val lat2 = routePoints[i + 1].lat; val lon2 = routePoints[i + 1].lon
            val midLat = Math.toRadians((lat1 + lat2) / 2.0)
            val abLat = lat2 - lat1
            // Longitude differences are scaled by the cosine of the mid-latitude, so east and
            // north degrees are compared at roughly equal ground length; this flat approximation
            // suits short legs.
            val abLon = (lon2 - lon1) * cos(midLat)
            val denom = abLat * abLat + abLon * abLon
            // A leg whose endpoints coincide would divide by zero, so it is skipped.
            if (denom < 1e-12) continue
            val apLat = aircraftLat - lat1
            val apLon = (aircraftLon - lon1) * cos(midLat)
            // t is the aircraft's fractional position along the leg: 0 at its start, 1 at its end.
            val t = (apLat * abLat + apLon * abLon) / denom
            // Aircraft up to half a leg length before or beyond a leg still make it a candidate;
            // for example, t = 1.2 is kept and t = 1.6 is not.
            if (t < -0.5 || t > 1.5) continue
            val xteLat = apLat - t * abLat
            val xteLon = apLon - t * abLon
            val xte = sqrt(xteLat * xteLat + xteLon * xteLon)
            if (xte < bestXte) {
                bestXte = xte
                bestLegIdx = i
            }
        }

        // No leg had t in that window, so nothing is drawn.
        if (bestLegIdx < 0) return

        val s1Lat = routePoints[bestLegIdx].lat
        val s1Lon = routePoints[bestLegIdx].lon
        val s2Lat = routePoints[bestLegIdx + 1].lat
        val s2Lon = routePoints[bestLegIdx + 1].lon
        val legMidLat = Math.toRadians((s1Lat + s2Lat) / 2.0)
        val legDLat = s2Lat - s1Lat
        val legDLon = (s2Lon - s1Lon) * cos(legMidLat)
        val legLenSq = legDLat * legDLat + legDLon * legDLon

        var startIdx = bestLegIdx
        if (legLenSq > 1e-12) {
            val t1Lat = aircraftLat - s1Lat
            val t1Lon = (aircraftLon - s1Lon) * cos(legMidLat)
            val projLen = t1Lat * legDLat + t1Lon * legDLon
            // A ratio of 1 or more means the aircraft is past the leg's end. The start then moves
            // to the next leg, unless the next waypoint is the last one. For example, with 4
            // points, bestLegIdx 1 and ratio 1.1, startIdx becomes 2 and the line runs from the
            // aircraft to point 3.
            if (projLen / legLenSq >= 1.0) {
                if (bestLegIdx + 1 < routePoints.size - 1) {
                    startIdx = bestLegIdx + 1
                }
            }
        }
        // startIdx 是活动航段起点航点的 index; 本机已越过航段终点时进到下一航段.
        // 线从本机位置起画, 经 startIdx 之后的各航点.
        if (startIdx >= routePoints.size - 1) return

        data class PathPoint(val lat: Double, val lon: Double, val distFromStart: Double, val ident: String)

        // Build path: aircraft pos → each waypoint, cumulative distance from aircraft
        val path = mutableListOf<PathPoint>()
        // The aircraft entry has distance 0 and no ident; the label loop starts at index 1, so the
        // aircraft gets no dot or ETA.
        path.add(PathPoint(aircraftLat, aircraftLon, 0.0, ""))
        var cumDist = 0.0
        var prevLat = aircraftLat
        var prevLon = aircraftLon
        // The line goes straight from the aircraft to the end of the active leg, leaving out the
        // leg's start point.
        for (i in (startIdx + 1) until routePoints.size) {
            val pt = routePoints[i]
            val legDist = haversineNm(prevLat, prevLon, pt.lat, pt.lon)
            cumDist += legDist
            path.add(PathPoint(pt.lat, pt.lon, cumDist, pt.ident))
            prevLat = pt.lat
            prevLon = pt.lon
        }

        if (path.size < 2) return

        // Draw dashed purple lines + waypoint labels with ETA
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = srpColor
            style = Paint.Style.STROKE
            strokeWidth = 2.5f
            pathEffect = DashPathEffect(floatArrayOf(10f, 6f), 0f)
        }

        // Convert to screen points with Gcj02 → osmdroid geo
        val screenPts = path.map { pp ->
            val gcj = Gcj02.plot(pp.lat, pp.lon, needsGcjOffset)
            // The returned array is read as latitude at index 0 and longitude at index 1.
            projection.toPixels(GeoPoint(gcj[0], gcj[1]), null)
        }

        // Draw lines
        for (i in 1 until screenPts.size) {
            canvas.drawLine(
                screenPts[i - 1].x.toFloat(), screenPts[i - 1].y.toFloat(),
                screenPts[i].x.toFloat(), screenPts[i].y.toFloat(),
                linePaint
            )
        }

        // Draw waypoint markers + ETA labels
        val nmPerMin = aircraftGs / 60.0
        val identPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = srpColor
            textSize = 11f * density
            typeface = Typeface.MONOSPACE
            isFakeBoldText = true
        }
        val etaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 10f * density
            typeface = Typeface.MONOSPACE
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 0, 0, 0)
            style = Paint.Style.FILL
        }

        for (i in 1 until path.size) {
            val pp = path[i]
            val x = screenPts[i].x.toFloat()
            val y = screenPts[i].y.toFloat()

            // ETA minutes
            val etaMin = kotlin.math.ceil(pp.distFromStart / nmPerMin).toInt()
            val etaText = "${etaMin}m"

            // Waypoint ident
            if (pp.ident.isNotEmpty()) {
                // The ident sits above and right of the dot, and the ETA sits below it on a
                // translucent box sized to the measured text width.
                canvas.drawText(pp.ident, x + 10f, y - 14f, identPaint)
                val tw = etaPaint.measureText(etaText)
                canvas.drawRect(x + 9f, y - 2f, x + 13f + tw, y + 12f, bgPaint)
                canvas.drawText(etaText, x + 10f, y + 10f, etaPaint)
            } else {
                // With no ident, the ETA alone sits just above and right of the dot.
                canvas.drawText(etaText, x + 8f, y - 5f, etaPaint)
            }

            // Dot
            val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = srpColor
                style = Paint.Style.FILL
            }
            canvas.drawCircle(x, y, 3f, dotPaint)
        }
    }

    private fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Earth radius in nautical miles, so distances match knots for the ETA.
        val r = 3440.0647948164146
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // The central angle times the radius gives the great-circle distance.
        return r * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
