/*
 * Draws live ADS-B traffic onto an osmdroid map. On each frame, draw walks the aircraft list. For
 * every aircraft with a usable fix, it projects the position to screen pixels and paints an
 * optional one-minute speed vector, a triangle icon rotated to its track, and an optional two-line
 * data tag. Callers replace aircraft and set isDark, showSpeedVector, showDataBlock and
 * needsGcjOffset between frames, and a change shows on the next redraw. All Paint objects are
 * built per aircraft inside draw.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import com.jalvilia.wedeck.android.traffic.AdsbAircraft

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * density and tagScale affect only the data tag's text sizes, line spacing and offset; the icon,
 * vector, dashes and tick are drawn in raw pixels.
 */
class AdsbOverlay(
    private val density: Float,
    private val tagScale: Float,
) : Overlay() {

    /**
     * Read on every draw call; an empty list makes draw return before touching the projection.
     */
    var aircraft = listOf<AdsbAircraft>()
    /**
     * Picks between the two palettes below; each color getter re-evaluates on every read, so
     * toggling takes effect without rebuilding anything.
     */
    var isDark = true

    private val iconColor get() = if (isDark) Color.parseColor("#00BCD4") else Color.parseColor("#00838F")
    private val textColor get() = if (isDark) Color.parseColor("#00BCD4") else Color.parseColor("#006064")
    private val tagBgColor get() = if (isDark) Color.argb(160, 0, 0, 0) else Color.argb(160, 255, 255, 255)
    private val tagBorderColor get() = if (isDark) Color.argb(200, 0, 188, 212) else Color.argb(200, 0, 131, 143)
    private val leaderColor get() = if (isDark) Color.argb(180, 0, 188, 212) else Color.argb(180, 0, 131, 143)
    private val outlineColor get() = if (isDark) Color.DKGRAY else Color.LTGRAY

    var showSpeedVector = true
    var showDataBlock = true
    /** Off for base maps without GCJ-02 tiles: aircraft are then drawn at their WGS-84 positions. */
    var needsGcjOffset = true

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // The shadow pass draws nothing.
        if (shadow || aircraft.isEmpty()) return
        val projection = mapView.projection

        for (ac in aircraft) {
            if (!ac.hasPosition) continue
            // A 0,0 coordinate is treated as no fix even when hasPosition is set.
            if (ac.lat == 0.0 && ac.lon == 0.0) continue
            // Every projected point, including the vector end and the tick, goes through the same
            // conversion (or none), so the vector stays aligned with the icon.
            val gcj = Gcj02.plot(ac.lat, ac.lon, needsGcjOffset)
            val geo = GeoPoint(gcj[0], gcj[1])
            val pt = projection.toPixels(geo, null)
            val cx = pt.x.toFloat()
            val cy = pt.y.toFloat()

            // Converts m/s to knots at 1.94384, so 128.6 m/s gives about 250 kt; the vector needs
            // more than 10 kt, so slow or stationary aircraft get none.
            val vel = ac.velocity * 1.94384

            // Speed vector: dashed line to the position one minute ahead, plus a timing tick
            if (showSpeedVector && vel > 10) {
                val trackRad = Math.toRadians(ac.trueTrack)
                val latPerNm = 1.0 / 60.0
                // Degrees of longitude per nautical mile grow as 1/cos(lat): 1/60 at the equator,
                // 1/30 at 60° latitude. For example, 250 kt on track 090 at 60° gives 4.17 nm/min
                // and an end point 0.139° east.
                val lonPerNm = latPerNm / Math.cos(Math.toRadians(ac.lat))
                val nmPerMin = vel / 60.0
                val vectorMinutes = 1.0
                val endLat = ac.lat + nmPerMin * vectorMinutes * Math.cos(trackRad) * latPerNm
                val endLon = ac.lon + vectorMinutes * nmPerMin * Math.sin(trackRad) * lonPerNm
                val endGcj = Gcj02.plot(endLat, endLon, needsGcjOffset)
                val endPt = projection.toPixels(GeoPoint(endGcj[0], endGcj[1]), null)

                val vecPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = iconColor; style = Paint.Style.STROKE; strokeWidth = 1.5f
                    pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
                }
                canvas.drawLine(cx, cy, endPt.x.toFloat(), endPt.y.toFloat(), vecPaint)

                // Timing tick at each listed minute ahead
                val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = iconColor; style = Paint.Style.STROKE; strokeWidth = 1.5f
                }
                // Only minute 1 is listed, so the single tick sits on the vector's end point.
                for (min in intArrayOf(1)) {
                    val tickLat = ac.lat + min * nmPerMin * Math.cos(trackRad) * latPerNm
                    val tickLon = ac.lon + min * nmPerMin * Math.sin(trackRad) * lonPerNm
                    val tickGcj = Gcj02.plot(tickLat, tickLon, needsGcjOffset)
                    val tickPt = projection.toPixels(GeoPoint(tickGcj[0], tickGcj[1]), null)
                    // Perpendicular tick: perpRad is a bearing, so sin gives x and -cos gives y
                    val perpRad = trackRad + Math.PI / 2
                    val tl = 5f
                    val px = (tl * Math.sin(perpRad)).toFloat()
                    // For example, track 000 gives perpRad 90°, so px is 5 and py is about 0, a
                    // horizontal 10-pixel tick across a northbound vector.
                    val py = (-tl * Math.cos(perpRad)).toFloat()
                    canvas.drawLine(
                        tickPt.x - px, tickPt.y - py,
                        tickPt.x + px, tickPt.y + py,
                        tickPaint,
                    )
                }
            }

            // Triangle aircraft icon (rotated)
            canvas.save()
            canvas.translate(cx, cy)
            // Canvas rotation is clockwise in degrees and the nose at (0,-12) points up, so track
            // 0 points up the canvas and 90 points right.
            canvas.rotate(ac.trueTrack.toFloat())
            val path = Path().apply {
                moveTo(0f, -12f)
                lineTo(-7f, 8f)
                lineTo(0f, 4f)
                lineTo(7f, 8f)
                close()
            }
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // Uses the outline's hue at alpha 120 so the map shows through the fill.
                color = Color.argb(120, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor))
                style = Paint.Style.FILL
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = iconColor; style = Paint.Style.STROKE; strokeWidth = 1.5f
            }
            // Fill is drawn before stroke so the outline stays on top.
            canvas.drawPath(path, fillPaint)
            canvas.drawPath(path, strokePaint)
            // Restoring here keeps the tag and leader out of the icon's translate and rotate.
            canvas.restore()

            // Data block tag
            if (showDataBlock) {
                // Falls back to the uppercased icao24 when the callsign is empty.
                val cs = ac.callsign.ifEmpty { ac.icao24.uppercase() }
                val altFt = ac.baroAltitude * 3.28084
                val vsFtMin = ac.verticalRate * 196.85 // m/s to ft/min
                // Vertical rates within ±100 ft/min get no marker.
                val vsArrow = when { vsFtMin > 100 -> "\u2191"; vsFtMin < -100 -> "\u2193"; else -> "" }
                // Altitude in feet over 100, truncated and padded to three digits: 3,500 ft gives
                // FL035 and 10,000 m gives FL328. Zero or negative altitude drops the field.
                val fl = if (altFt > 0) "FL${(altFt / 100).toInt().toString().padStart(3, '0')}" else ""
                val gs = if (vel > 0) "${vel.toInt()}kt" else ""
                // Empty parts are filtered out so no stray spaces appear; if all three are empty
                // the tag has a single line.
                val line2 = listOf(vsArrow, fl, gs).filter { it.isNotEmpty() }.joinToString(" ")

                val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = textColor; textSize = 14f * density * tagScale; typeface = Typeface.MONOSPACE
                    isFakeBoldText = true
                }
                val tagPaint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = textColor; textSize = 13f * density * tagScale; typeface = Typeface.MONOSPACE
                }
                // Tag width follows the wider of the two text lines.
                val tw = maxOf(tagPaint.measureText(cs), tagPaint2.measureText(line2))
                // In units of density*tagScale, the height is 15 for the first line, 14 for the
                // second and 5 of padding, giving 34 with two lines and 20 with one.
                val th = if (line2.isNotEmpty()) density * 15f * tagScale + density * 14f * tagScale + density * 5f * tagScale else density * 15f * tagScale + density * 5f * tagScale

                // Leader line
                val tagX = cx + 13f * density * tagScale; val tagY = cy - th / 2

                val leaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = leaderColor; style = Paint.Style.STROKE; strokeWidth = 1f
                    pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f)
                }
                // Because tagY + th/2 equals cy, the leader runs horizontally to the tag box's
                // left edge at tagX - 4.
                canvas.drawLine(cx, cy, tagX - 4, tagY + th / 2, leaderPaint)

                // Tag background
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tagBgColor; style = Paint.Style.FILL }
                val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = tagBorderColor; style = Paint.Style.STROKE; strokeWidth = 1f
                }
                // Text starts at tagX + 2, so the box leaves 6 px on each side of the widest line
                // and 3 px above and below th.
                val rect = RectF(tagX - 4, tagY - 3, tagX + tw + 8, tagY + th + 3)
                canvas.drawRoundRect(rect, 3f, 3f, bgPaint)
                canvas.drawRoundRect(rect, 3f, 3f, borderPaint)

                // Text
                canvas.drawText(cs, tagX + 2, tagY + 15f * density * tagScale, tagPaint)
                if (line2.isNotEmpty()) {
                    // The second baseline sits 14*density*tagScale below the first, matching the
                    // second-line term in th.
                    canvas.drawText(line2, tagX + 2, tagY + 15f * density * tagScale + 14f * density * tagScale, tagPaint2)
                }
            }
        }
    }
}
