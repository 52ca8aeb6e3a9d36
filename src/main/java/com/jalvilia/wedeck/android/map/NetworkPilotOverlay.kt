/*
 * Draws online network pilots onto an osmdroid map during each draw pass. For every pilot with a
 * nonzero position, it projects the point to screen pixels, through Gcj02.plot when needsGcjOffset
 * is set. It then updates a per-callsign trail and paints, in order, the fading trail dots, a
 * dashed two-minute speed vector with minute ticks, a heading-rotated chevron and a data block
 * with a leader line. The pilots list and the show flags are set from outside and take effect on
 * the next draw. Trail history in tracks persists across draws and only shrinks through pruneStale
 * or clearTrails.
 */
package com.jalvilia.wedeck.android.map

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.jalvilia.wedeck.android.traffic.NetworkPilot
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 *네트워크 파일럿(온라인 참여자)을 osmdroid 캔버스에 렌더링하는 오버레이.
 *
 * 각 파일럿마다:
 *  - 삼각형 항공기 아이콘 (heading 방향 회전)
 *  - 속도 벡터 점선 (2분 예측)
 *  - 데이터 블록 (callsign / FL / GS)
 *  - 트랙 발자국 (짧은 페이드 트레일)
 *
 * [pilots]: 업데이트 시 외부에서 주입
 */
class NetworkPilotOverlay(
  private val density: Float,
  private val tagScale: Float,
) : Overlay() {

  // ── 설정 (외부에서 변경 가능) ──────────────────────────────
  var showSpeedVector = true
  var showDataBlock = true
  var showTrack = true
  /** Off for base maps without GCJ-02 tiles: pilots are then drawn at their WGS-84 positions. */
  var needsGcjOffset = true

  // ── 파일럿 데이터 ───────────────────────────────────────────
  var pilots: List<NetworkPilot> = emptyList()

  // ── 트레일 히스토리 (callsign → 최근 N 포인트) ─────────────
  private val maxTrackPoints = 60
  /**
   * Raw pilot latitude/longitude pairs, oldest first, filled inside draw only when the pilot has
   * moved, and capped at maxTrackPoints.
   */
  private val tracks = mutableMapOf<String, MutableList<Pair<Double, Double>>>()

  // ── 색상 ────────────────────────────────────────────────────
  private val pilotColor = Color.WHITE
  private val tagBgColor = Color.argb(160, 0, 0, 0)

  /**
   * Each pilot's trail is updated before it is drawn in the same frame, and later pilots paint
   * over earlier ones where they overlap.
   */
  override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
    if (shadow || pilots.isEmpty()) return

    val proj = mapView.projection

    for (pilot in pilots) {
      // A position of exactly 0,0 counts as no position, so the pilot is neither drawn nor added
      // to its trail.
      if (pilot.lat == 0.0 && pilot.lon == 0.0) continue
      // Gcj02.plot returns latitude at index 0 and longitude at index 1, the layout used for every
      // projected point below.
      val gcj = Gcj02.plot(pilot.lat, pilot.lon, needsGcjOffset)
      val pt = proj.toPixels(GeoPoint(gcj[0], gcj[1]), null)
      val cx = pt.x.toFloat()
      val cy = pt.y.toFloat()

      // ── 트레일 업데이트 ────────────────────────────────────
      val trail = tracks.getOrPut(pilot.callsign) { mutableListOf() }
      val last = trail.lastOrNull()
      // A point is stored only after more than 0.1 NM of movement from the last one, so a
      // stationary pilot adds no duplicates. The trail keeps raw coordinates and projects them
      // again each frame.
      if (last == null || haversineNm(last.first, last.second, pilot.lat, pilot.lon) > 0.1) {
        trail.add(Pair(pilot.lat, pilot.lon))
        // At most one point is added per draw, so dropping a single oldest point keeps the list at
        // 60 or fewer.
        if (trail.size > maxTrackPoints) trail.removeAt(0)
      }

      // ── 트레일 발자국 ──────────────────────────────────────
      if (showTrack && trail.size > 1) {
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        // The last entry is the current position, so it is skipped and the aircraft icon covers
        // it.
        for (i in 0 until trail.size - 1) {
          // With 60 points, index 0 gets alpha 0 and radius 2, and index 58 gets alpha 246 and
          // radius about 3.93.
          val alpha = ((i.toFloat() / trail.size.toFloat()) * 255).toInt()
          dotPaint.color = Color.argb(alpha, 255, 255, 255)
          val radius = 2f + (i.toFloat() / trail.size.toFloat()) * 2f
          val tGcj = Gcj02.plot(trail[i].first, trail[i].second, needsGcjOffset)
          val tp = proj.toPixels(GeoPoint(tGcj[0], tGcj[1]), null)
          canvas.drawCircle(tp.x.toFloat(), tp.y.toFloat(), radius, dotPaint)
        }
      }

      // ── 속도 벡터 (2분 예측선) ─────────────────────────────
      if (showSpeedVector && pilot.groundSpeed > 10) {
        val hdgRad = Math.toRadians(pilot.heading)
        // Example: 300 kt gives 10 NM in two minutes.
        val distNm2min = pilot.groundSpeed / 60.0 * 2.0   // GS(kt) × 2min / 60 = NM
        val nmPerDeg = 60.0
        // Flat-earth step: a degree of latitude is 60 NM and a degree of longitude shrinks by
        // cos(latitude). At latitude 60, heading 090 and 10 NM, endLon grows by 10 / (60 × 0.5) =
        // 0.333° while endLat stays put.
        val endLat = pilot.lat + distNm2min * cos(hdgRad) / nmPerDeg
        val cosLat = cos(Math.toRadians(pilot.lat))
        val endLon = pilot.lon + distNm2min * sin(hdgRad) / (nmPerDeg * cosLat)
        val endGcj = Gcj02.plot(endLat, endLon, needsGcjOffset)
        val endPt = proj.toPixels(GeoPoint(endGcj[0], endGcj[1]), null)

        // 예측선 (점선)
        val vecPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color       = pilotColor
          style       = Paint.Style.STROKE
          strokeWidth = 1.5f
          pathEffect  = DashPathEffect(floatArrayOf(4f, 4f), 0f)
        }
        canvas.drawLine(cx, cy, endPt.x.toFloat(), endPt.y.toFloat(), vecPaint)

        // 1분·2분 눈금
        val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = pilotColor; style = Paint.Style.STROKE; strokeWidth = 1.5f
        }
        // Ticks use the same flat-earth track, so the two-minute tick lands on the vector's end
        // point.
        for (minute in 1..2) {
          val fracNm = distNm2min / 2.0 * minute
          val tickLat = pilot.lat + fracNm * cos(hdgRad) / nmPerDeg
          val tickLon = pilot.lon + fracNm * sin(hdgRad) / (nmPerDeg * cosLat)
          val tickGcj = Gcj02.plot(tickLat, tickLon, needsGcjOffset)
          val tickPt  = proj.toPixels(GeoPoint(tickGcj[0], tickGcj[1]), null)
          // At heading 0 the perpendicular is 90°, so the tick runs horizontally from x−5 to x+5
          // pixels; tLen is not density-scaled.
          val perpRad = hdgRad + Math.PI / 2
          val tLen = 5.0
          // 화면 좌표(y 아래 방향)에서 진행 방향 (sin, -cos)에 수직인 눈금
          canvas.drawLine(
            tickPt.x - (tLen * sin(perpRad)).toFloat(),
            tickPt.y + (tLen * cos(perpRad)).toFloat(),
            tickPt.x + (tLen * sin(perpRad)).toFloat(),
            tickPt.y - (tLen * cos(perpRad)).toFloat(),
            tickPaint,
          )
        }
      }

      // ── 항공기 아이콘 (삼각형 heading 방향 회전) ───────────
      canvas.save()
      canvas.translate(cx, cy)
      // Canvas rotation is clockwise with y pointing down, so the nose at (0, −12) points north at
      // heading 0 and east at 90.
      canvas.rotate(pilot.heading.toFloat())
      val iconSize = 12f
      // 4-vertex chevron
      val iconPath = Path().apply {
        moveTo(0f, -iconSize)
        lineTo(-7f, 8f)
        lineTo(0f, 4f)
        lineTo(7f, 8f)
        close()
      }
      val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = pilotColor; style = Paint.Style.STROKE; strokeWidth = 1.5f
      }
      val iconFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(120, 255, 255, 255); style = Paint.Style.FILL
      }
      // Fill goes first so the outline stays on top of the translucent fill.
      canvas.drawPath(iconPath, iconFill)
      canvas.drawPath(iconPath, iconPaint)
      // Undoes the translate and rotate so the data block is drawn in unrotated screen
      // coordinates.
      canvas.restore()

      // ── 데이터 블록 (callsign, FL, GS) ────────────────────
      if (showDataBlock) {
        val line1 = pilot.callsign
        val vs = pilot.verticalSpeed
        // Only vertical speeds beyond ±100 add a climb or descent arrow.
        val vsArrow = if (vs > 100) "↑" else if (vs < -100) "↓" else ""
        // Altitude in hundreds of feet, padded to three digits: 35000 gives FL350 and 5000 gives
        // FL050. Zero or negative altitude leaves it out.
        val fl = if (pilot.alt > 0) "FL${(pilot.alt / 100).toInt().toString().padStart(3, '0')}" else ""
        val gs = if (pilot.groundSpeed > 0) "${pilot.groundSpeed.toInt()}kt" else ""
        // Empty parts are dropped before joining, so line2 can be empty, and the second row then
        // takes no height.
        val line2 = listOf(vsArrow, fl, gs).filter { it.isNotEmpty() }.joinToString(" ")

        val tagPaint1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color    = pilotColor
          textSize = 14f * density * tagScale
          typeface = Typeface.MONOSPACE
          isFakeBoldText = true
        }
        val tagPaint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color    = pilotColor
          textSize = 13f * density * tagScale
          typeface = Typeface.MONOSPACE
        }

        val tw1 = tagPaint1.measureText(line1)
        val tw2 = tagPaint2.measureText(line2)
        val tw  = maxOf(tw1, tw2)
        val lineH1 = 15f * density * tagScale
        val lineH2 = if (line2.isNotEmpty()) 14f * density * tagScale else 0f
        // With both lines the height is (15 + 14 + 5) × density × tagScale, with 5 as bottom
        // padding.
        val th  = lineH1 + lineH2 + 5f * density * tagScale

        // 오프셋: 오른쪽, 세로 중앙 정렬
        val tx = cx + 13f * density * tagScale
        // Centres the block vertically on the aircraft, and the leader line ends at the block's
        // left edge at that height.
        val ty = cy - th / 2f

        // 리더선
        val leaderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.argb(180, 255, 255, 255)
          style = Paint.Style.STROKE
          strokeWidth = 1f
          pathEffect  = DashPathEffect(floatArrayOf(3f, 3f), 0f)
        }
        canvas.drawLine(cx, cy, tx - 4f, ty + th / 2f, leaderPaint)

        // 배경 + 테두리
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tagBgColor; style = Paint.Style.FILL }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
          color = Color.argb(200, 200, 200, 200); style = Paint.Style.STROKE; strokeWidth = 1f
        }
        // Spans 4 px left of the text origin to 8 px past the widest line, with 3 px above and
        // below.
        val tagRect = RectF(tx - 4f, ty - 3f, tx + tw + 8f, ty + th + 3f)
        canvas.drawRoundRect(tagRect, 3f, 3f, bgPaint)
        canvas.drawRoundRect(tagRect, 3f, 3f, borderPaint)

        // 텍스트
        canvas.drawText(line1, tx + 2f, ty + lineH1, tagPaint1)
        // Each baseline sits at the bottom of its line height, counted from the block top ty.
        if (line2.isNotEmpty()) canvas.drawText(line2, tx + 2f, ty + lineH1 + lineH2, tagPaint2)
      }
    }
  }

  /** pilots 갱신 시 활성 callsign에 없는 트레일 정리 */
  fun pruneStale(activeCallsigns: Set<String>) {
    // Keys are copied first so entries can be removed from tracks while iterating.
    tracks.keys.toList().forEach { cs ->
      if (cs !in activeCallsigns) tracks.remove(cs)
    }
  }

  /** 전체 트레일 초기화 */
  fun clearTrails() {
    tracks.clear()
  }

  /**
   * Haversine great-circle distance, returned in nautical miles because the radius is given in NM.
   */
  private fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val earthRadiusNm = 3440.0647948164146
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return earthRadiusNm * 2 * atan2(sqrt(a), sqrt(1 - a))
  }
}
