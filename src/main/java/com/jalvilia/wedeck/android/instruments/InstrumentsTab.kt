/*
 * Renders an instruments tab from one XPlaneAircraftData snapshot. When disconnected, only a
 * warning card is shown; otherwise a scrolling stack of cards holds a drawn primary flight
 * display, engine readouts, autopilot and radio lines, and environment lines. InstrumentsTab lays
 * out the cards and passes the same data object to PfdDisplay, EngineSection and ApRadioSection,
 * none of which keep state of their own, so each recomposition redraws from the current values.
 * PfdDisplay draws on a single Canvas, splitting the width into fixed fractions for the speed
 * tape, attitude area, altitude tape and vertical-speed strip. Its labels go through safeDrawText,
 * which pins off-edge text inside the canvas.
 */
package com.jalvilia.wedeck.android.instruments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

import com.jalvilia.wedeck.shared.xplane.XPlaneAircraftData

@Composable
fun InstrumentsTab(
    isConnected: Boolean,
    aircraftData: XPlaneAircraftData
) {
    // The column scrolls vertically, so the four cards may together be taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // return@Column leaves only the Column's content lambda, not InstrumentsTab, so when
        // disconnected the warning card is the column's only child and no aircraftData field is
        // read.
        if (!isConnected) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                Text(
                    text = "未连接到 X-Plane，显示模拟数据",
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // 未连接时只显示提示卡片
            return@Column
        }

        // PFD — 飞行姿态 + 速度高度表
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(4.dp)) {
                Text(
                    "✈ PFD",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(4.dp)
                )
                // aspectRatio ties the height to the width, e.g. an 880 px wide canvas is 400 px
                // tall, which clears the 100 px minimum checked inside PfdDisplay.
                PfdDisplay(
                    data = aircraftData,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(2.2f)
                )
            }
        }

        // 发动机参数
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("🔧 发动机", style = MaterialTheme.typography.titleSmall)
                EngineSection(aircraftData)
            }
        }

        // 自动驾驶 / 无线电
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("📡 自动驾驶 & 无线电", style = MaterialTheme.typography.titleSmall)
                ApRadioSection(aircraftData)
            }
        }

        // 环境数据
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("🌡 环境", style = MaterialTheme.typography.titleSmall)
                // toInt truncates toward zero, so -3.7 °C shows as -3 and a 12.9 kt wind as 12.
                Text(
                    "温度 ${aircraftData.ambientTemp.toInt()}°C | " +
                            "风 ${aircraftData.windDir.toInt()}°/${aircraftData.windSpeed.toInt()}kt | " +
                            "G力 ${"%.1f".format(aircraftData.gForce)}",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "GS ${aircraftData.groundSpeed.toInt()} kt | " +
                            "TAS ${aircraftData.tas.toInt()} kt | " +
                            "M ${"%.2f".format(aircraftData.mach)}",
                    style = MaterialTheme.typography.bodySmall
                )
                // The trailing if is an expression joined by the + chain, so exactly one of the
                // ground or air words always ends this line.
                Text(
                    "襟翼 ${aircraftData.flapsPosition}% | " +
                            "起落架 ${if (aircraftData.gearDown) "DOWN" else "UP"} | " +
                            if (aircraftData.onGround) "地面" else "空中",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Clamps the text origin into the canvas and hands drawText an explicit box running from that
 * origin to the right and bottom edges, with Clip overflow. A label whose computed position falls
 * outside the canvas is therefore drawn at the edge and cut off, not laid out beyond the draw
 * area. For example, with w = 400, topLeft.x = -10 becomes x = 0 with availW = 400, and topLeft.x
 * = 398 leaves availW = 2, so only a sliver shows. Nothing is drawn when the canvas is under 1 px
 * in either dimension.
 */
private fun DrawScope.safeDrawText(
    textMeasurer: TextMeasurer,
    text: String,
    topLeft: Offset,
    style: TextStyle = TextStyle(fontSize = 10.sp, fontFamily = FontFamily.Monospace)
) {
    val w = size.width
    val h = size.height
    if (w < 1f || h < 1f) return
    // clamp topLeft 到画布内，确保绘制区域不越界
    val x = topLeft.x.coerceIn(0f, w)
    val y = topLeft.y.coerceIn(0f, h)
    // If x lands exactly on the edge, w - x is 0; the 1 px floor keeps the layout size positive.
    val availW = (w - x).coerceAtLeast(1f)
    val availH = (h - y).coerceAtLeast(1f)
    drawText(
        textMeasurer, text,
        topLeft = Offset(x, y), style = style,
        overflow = TextOverflow.Clip,
        size = Size(availW, availH)
    )
}

/**
 * PFD 模拟显示：飞行姿态指示器 + IAS/ALT/VS/HDG 带。
 */
@Composable
private fun PfdDisplay(data: XPlaneAircraftData, modifier: Modifier = Modifier) {
    // rememberTextMeasurer keeps one measurer across recompositions, and every label drawn below
    // shares it.
    val textMeasurer = rememberTextMeasurer()
    val tsSm  = TextStyle(fontSize = 8.sp,  fontFamily = FontFamily.Monospace)
    val tsGreen = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Color.Green)

    // Clipped: the widened sky and ground below must not paint over the title and the card's margins.
    Canvas(modifier = modifier.clipToBounds()) {
        val w = size.width
        val h = size.height
        // A canvas under 100 px in either dimension is left blank, because the fixed pixel offsets
        // used below (4, 8, 16 px) would not fit.
        if (w < 100f || h < 100f) return@Canvas

        val cx = w * 0.5f
        // The centre line is at 45% of the height, leaving the bottom 12% to the heading tape. The
        // airplane symbol, the speed and altitude readout boxes and the VS zero mark are all
        // placed on cy.
        val cy = h * 0.45f

        // ---- ATTITUDE DISPLAY — 0.12–0.85 of width ----
        val attiLeft  = w * 0.12f
        val attiRight = w * 0.85f
        val attiW     = attiRight - attiLeft
        val bankDeg   = data.bank.toFloat()
        // clamp pitchPx 到姿态区半宽以内; same scale as the pitch ladder below (deg/45 × 0.4 × attiW)
        val pitchPx   = (data.pitch / 45.0 * attiW * 0.4)
            .coerceIn(-attiW * 0.5, attiW * 0.5).toFloat()
        // A positive pitch moves the horizon below cy. For example, with attiW = 400 and pitch
        // 10°, pitchPx = 10/45 × 400 × 0.4 ≈ 35.6 px. The ±200 px clamp holds the horizon still
        // beyond ±56.25° of pitch.
        val horizonY  = cy + pitchPx

        // 姿态区黑色背景
        drawRect(color = Color.Black, topLeft = Offset(attiLeft, 0f), size = Size(attiW, h))

        // Bank arc geometry
        val bankCx = cx
        val bankCy = cy - h * 0.05f
        // The radius is the smaller of 62% of the attitude width and 95% of bankCy, so the arc top
        // (bankCy − bankR) never goes above y = 0. For example, w = 880 and h = 400 give attiW =
        // 642.4, cy = 180, bankCy = 160 and bankR = min(398.3, 152) = 152.
        val bankR  = min(attiW * 0.62f, bankCy * 0.95f)

        // Everything in this block is rotated by the negative bank angle about (cx, cy): horizon,
        // pitch ladder, bank arc and sky pointer. The fixed triangle and the airplane symbol drawn
        // after the block stay level.
        withTransform({ rotate(degrees = -bankDeg, pivot = Offset(cx, cy)) }) {
            // The sky and ground rectangles extend one attiW past each side and h above and below,
            // so the attitude area stays covered when rotated. clipToBounds trims whatever spills
            // past the canvas.
            drawRect(Color(0xFF1A3A6B), Offset(attiLeft - attiW, -h), Size(attiW * 3, horizonY + h))
            drawRect(Color(0xFF6B3500), Offset(attiLeft - attiW, horizonY), Size(attiW * 3, h * 3))
            drawLine(Color.White, Offset(attiLeft - attiW, horizonY),
                Offset(attiRight + attiW, horizonY), strokeWidth = 2f)

            // The ladder uses the same scale as pitchPx, measured from horizonY. When the pitch
            // equals a mark's value and is not clamped, that mark lands exactly on cy, beside the
            // airplane symbol.
            for (deg in listOf(-20, -10, -5, 5, 10, 20)) {
                val py   = horizonY - (deg / 45.0 * attiW * 0.4).toFloat()
                val halfW = if (deg % 10 == 0) attiW * 0.1f else attiW * 0.05f
                drawLine(Color.White, Offset(cx - halfW, py), Offset(cx + halfW, py), strokeWidth = 1f)
                if (deg % 10 == 0)
                    safeDrawText(textMeasurer, "$deg°",
                        Offset(cx + halfW + 2f, py - 8f),
                        TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = Color.White))
            }

            // Bank scale arc
            val bankArcLeft = bankCx - bankR
            val bankArcTop  = bankCy - bankR
            val bankArcSize = androidx.compose.ui.geometry.Size(bankR * 2, bankR * 2)
            // drawArc angles run clockwise from 3 o'clock, so 210° to 330° spans the top 120°,
            // i.e. ±60° about straight up.
            drawArc(Color.White, startAngle = 210f, sweepAngle = 120f,
                useCenter = false, topLeft = Offset(bankArcLeft, bankArcTop), size = bankArcSize,
                style = Stroke(width = 2f))

            for (angle in listOf(-60, -45, -30, -20, -10, 0, 10, 20, 30, 45, 60)) {
                // Subtracting 90 makes angle 0 point straight up, since y grows downward. For
                // example, angle 30 becomes −60°, giving cos 0.5 and sin −0.866, so the tick sits
                // up and to the right.
                val rad      = Math.toRadians((angle - 90).toDouble())
                // Multiples of 30, including 0, get ticks 12% of R long, 10 and 20 get 8%, and ±45
                // falls to 4% because -45 % 30 and -45 % 10 are both nonzero.
                val tickLen  = when {
                    angle % 30 == 0 -> bankR * 0.12f
                    angle % 10 == 0 -> bankR * 0.08f
                    else            -> bankR * 0.04f
                }
                val x1 = bankCx + (bankR * cos(rad)).toFloat()
                val y1 = bankCy + (bankR * sin(rad)).toFloat()
                val x2 = bankCx + ((bankR + tickLen) * cos(rad)).toFloat()
                val y2 = bankCy + ((bankR + tickLen) * sin(rad)).toFloat()
                val sw = if (angle == 0) 3f else if (angle % 30 == 0) 2.5f else 1.5f
                drawLine(Color.White, Offset(x2, y2), Offset(x1, y1), strokeWidth = sw)
                // Only ±30 and ±60 get labels, printed unsigned via abs, placed 4 px beyond the
                // tick end.
                if (angle % 30 == 0 && angle != 0) {
                    val labelR = bankR + tickLen + 4f
                    val lx = bankCx + (labelR * cos(rad)).toFloat()
                    val ly = bankCy + (labelR * sin(rad)).toFloat()
                    safeDrawText(textMeasurer, "${abs(angle)}", Offset(lx - 5f, ly - 5f),
                        TextStyle(fontSize = 9.sp, fontFamily = FontFamily.Monospace, color = Color.White))
                }
            }

            // Sky pointer (moves with bank)
            val skyPtrTipY = bankCy - bankR
            // The sky pointer sits outside the arc with its tip on it. The fixed triangle below
            // sits just inside, with its tip 2% of R lower, so the two tips face each other at
            // zero bank.
            val skyPtrTopY = skyPtrTipY - bankR * 0.10f - 4f
            val skyPtrW    = bankR * 0.04f + 2f
            val skyTri = Path().apply {
                moveTo(bankCx, skyPtrTipY)
                lineTo(bankCx - skyPtrW, skyPtrTopY)
                lineTo(bankCx + skyPtrW, skyPtrTopY)
                close()
            }
            drawPath(skyTri, Color.White)
        }

        // Fixed triangle (doesn't rotate)
        val fixedPtrTipY  = bankCy - bankR + bankR * 0.02f
        val fixedPtrBaseY = fixedPtrTipY + bankR * 0.08f + 4f
        val fixedPtrW     = bankR * 0.04f + 2f
        val fixedTri = Path().apply {
            moveTo(cx, fixedPtrTipY)
            lineTo(cx - fixedPtrW, fixedPtrBaseY)
            lineTo(cx + fixedPtrW, fixedPtrBaseY)
            close()
        }
        drawPath(fixedTri, Color.White)

        // Fixed airplane symbol (keeps yellow horizontal wings)
        drawLine(Color.Yellow, Offset(cx - attiW * 0.10f, cy), Offset(cx - attiW * 0.02f, cy), strokeWidth = 3f)
        drawLine(Color.Yellow, Offset(cx + attiW * 0.02f, cy), Offset(cx + attiW * 0.10f, cy), strokeWidth = 3f)
        drawCircle(Color.Yellow, radius = 3f, center = Offset(cx, cy))

        // ---- SPEED TAPE 0.02–0.12 ----
        val speedX  = w * 0.02f
        val speedW  = w * 0.10f
        val speedCY = cy
        // The 0xCC alpha gives the tape backgrounds about 80% opacity over whatever lies beneath.
        drawRect(Color(0xCC000000), Offset(speedX, 0f), Size(speedW, h))
        drawRect(Color.Black, Offset(speedX, speedCY - h * 0.03f), Size(speedW, h * 0.06f))

        // The readout box drawn just above is 6% of h tall, centred on cy; the truncated IAS is
        // printed in it.
        safeDrawText(textMeasurer, "${data.ias.toInt()}", Offset(speedX + 4f, speedCY - 6f), tsGreen)

        // Ticks run from 60 to 350 kt every 10 kt. Only those within 20 px of the canvas top or
        // bottom are drawn, and safeDrawText clips their labels.
        for (spd in 60..350 step 10) {
            val off = spd - data.ias
            // The tape scale is 0.003 × h per knot of difference from the IAS, higher speeds above.
            // For example, with h = 300, 10 kt tick spacing is 9 px.
            val sy  = speedCY - (h * off * 0.003f).toFloat()
            if (sy in -20f..(20f + h)) {
                // Multiples of 20 kt get half-width ticks and labels; the others get quarter-width
                // ticks.
                val tw = speedW * (if (spd % 20 == 0) 0.5f else 0.25f)
                drawLine(Color.White, Offset(speedX + speedW - tw, sy),
                    Offset(speedX + speedW, sy), strokeWidth = 0.5f)
                if (spd % 20 == 0)
                    safeDrawText(textMeasurer, "$spd",
                        Offset(speedX + 2f, sy - 5f), tsSm.copy(fontSize = 7.sp))
            }
        }

        // ---- ALTITUDE TAPE 0.85–0.94 ----
        val altX  = w * 0.85f
        val altW  = w * 0.09f
        val altCY = cy
        drawRect(Color(0xCC000000), Offset(altX, 0f), Size(altW, h))
        drawRect(Color.Black, Offset(altX, altCY - h * 0.03f), Size(altW, h * 0.06f))

        safeDrawText(textMeasurer, "${data.altIndicated.toInt()}",
            Offset(altX + 4f, altCY - 6f), tsGreen)

        // Ticks run every 100 ft from 0 to 45000 ft. For example, at 5000 ft indicated with h =
        // 300, the 5500 mark is 500 × 0.045 = 22.5 px above cy.
        var a = 0
        while (a <= 45000) {
            val off = a - data.altIndicated
            // The tape scale is 0.00015 × h per foot, higher altitudes above. For example, with h =
            // 300, 100 ft ticks are 4.5 px apart.
            val ay  = altCY - (h * off * 0.00015f).toFloat()
            if (ay in -20f..(20f + h)) {
                val tw = altW * (if (a % 500 == 0) 0.4f else 0.2f)
                drawLine(Color.White, Offset(altX, ay), Offset(altX + tw, ay), strokeWidth = 0.5f)
                if (a % 500 == 0)
                    // Labels at 500 ft multiples show hundreds of feet, so 5500 prints as "55".
                    safeDrawText(textMeasurer, "${a / 100}",
                        Offset(altX + altW * 0.45f, ay - 5f), tsSm.copy(fontSize = 7.sp))
            }
            a += 100
        }

        // ---- VERTICAL SPEED 0.94–0.98 ----
        val vsX  = altX + altW + 1f
        val vsW  = w * 0.04f
        drawRect(Color(0xCC000000), Offset(vsX, 0f), Size(vsW, h))

        val vs = data.verticalSpeed
        for (v in listOf(-2000, -1500, -1000, -500, 0, 500, 1000, 1500, 2000)) {
            // The scale is fixed: ±2000 fpm maps to ±30% of h around cy. Labels are in hundreds,
            // so 1000 prints "10" and -2000 prints "-20".
            val vy = cy - (v / 2000.0).toFloat() * h * 0.3f
            val tw = vsW * (if (v % 1000 == 0) 0.6f else 0.3f)
            drawLine(Color.White, Offset(vsX + vsW - tw, vy), Offset(vsX + vsW, vy), strokeWidth = 0.5f)
            if (v % 1000 == 0)
                safeDrawText(textMeasurer, "${v / 100}",
                    Offset(vsX + 2f, vy - 6f), tsSm)
        }

        // VS pointer (clamp 到 ±2000 fpm)
        val vsY = cy - (vs / 2000.0).coerceIn(-1.0, 1.0).toFloat() * h * 0.3f
        // A 16 px black box centred on the pointer covers the scale behind it. The printed value
        // is not clamped: 3000 fpm pins the box at cy − 0.3h yet still reads "3000".
        drawRect(Color.Black, Offset(vsX, vsY - 8f), Size(vsW, 16f))
        safeDrawText(textMeasurer, vs.toInt().toString(),
            Offset(vsX + 2f, vsY - 6f), tsGreen.copy(fontSize = 8.sp))

        // ---- HEADING TAPE ----
        val hdgH = h * 0.12f
        val hdgY = h - hdgH
        val hdgLeft = attiLeft
        val hdgW = attiW

        drawRect(Color(0xCC000000), Offset(hdgLeft, hdgY), Size(hdgW, hdgH))
        drawRect(Color.Black, Offset(cx - hdgW * 0.10f, hdgY), Size(hdgW * 0.20f, hdgH))
        safeDrawText(textMeasurer, "${data.headingMag.toInt()}°",
            Offset(cx - hdgW * 0.08f, hdgY + 2f), tsGreen)

        // 0 until 360: 360 is the same tick as 0 (N)
        for (d in 0 until 360 step 5) {
            // 刻度与当前航向的差值，归一化到 [-180, 180)
            val diff = ((d - data.headingMag + 540) % 360 - 180).toFloat()
            // For example, at heading 350, d = 10 gives (10 − 350 + 540) % 360 − 180 = 20, so the
            // tick sits 20° right; d = 340 gives −10.
            if (abs(diff) <= 40f) {
                // ±40° maps to the tape's half width; with hdgW = 400, a diff of 20 puts the tick
                // at cx + 100.
                val tx = cx + diff / 40f * hdgW * 0.5f
                val tickH = if (d % 10 == 0) hdgH * 0.5f else hdgH * 0.25f
                drawLine(Color.White, Offset(tx, hdgY + hdgH), Offset(tx, hdgY + hdgH - tickH), strokeWidth = 0.5f)
                if (d % 30 == 0) {
                    // Every 30° gets a label: cardinal letters at 0/90/180/270, otherwise tens of
                    // degrees, so 30 prints "3" and 120 prints "12".
                    val label = when (d) { 0 -> "N"; 90 -> "E"; 180 -> "S"; 270 -> "W"; else -> "${d / 10}" }
                    safeDrawText(textMeasurer, label,
                        Offset(tx - 4f, hdgY + hdgH - tickH - 10f), tsSm)
                }
            }
        }
    }
}

/**
 * Reads only engine slots 0 and 1, shown as left and right; engineCount is printed as text and
 * does not change the layout.
 */
@Composable
private fun EngineSection(data: XPlaneAircraftData) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // N1 row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("N1 左: ${"%.1f".format(data.n1Engine0)}%", style = MaterialTheme.typography.bodySmall)
            Text("N1 右: ${"%.1f".format(data.n1Engine1)}%", style = MaterialTheme.typography.bodySmall)
        }
        // Throttle row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Throttle is multiplied by 100 and truncated, e.g. 0.756 shows 75%.
            Text("油门 左: ${(data.throttle0 * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
            Text("油门 右: ${(data.throttle1 * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
        }
        // Fuel row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("总油量: ${data.totalFuelKgs.toInt()} kg", style = MaterialTheme.typography.bodySmall)
            Text("发动机: ${data.engineCount}", style = MaterialTheme.typography.bodySmall)
        }
        // N1 进度条可视化
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("N1 左", style = MaterialTheme.typography.labelSmall)
                // N1 is divided by 100 and clamped to 0..1, so 104% fills the bar completely and a
                // negative value leaves it empty.
                LinearProgressIndicator(
                    progress = { (data.n1Engine0 / 100.0).coerceIn(0.0, 1.0).toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("N1 右", style = MaterialTheme.typography.labelSmall)
                LinearProgressIndicator(
                    progress = { (data.n1Engine1 / 100.0).coerceIn(0.0, 1.0).toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                )
            }
        }
    }
}

@Composable
private fun ApRadioSection(data: XPlaneAircraftData) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Modes 0 to 5 get names; any other value prints as "AP" plus the number, e.g. 7 → "AP7".
        val apModeStr = when (data.apMode) {
            0 -> "OFF"; 1 -> "HDG"; 2 -> "NAV"; 3 -> "APP"
            4 -> "ALT"; 5 -> "VS"; else -> "AP${data.apMode}"
        }
        Text(
            "AP: $apModeStr | HDG ${data.apHeading.toInt()}° | ALT ${data.apAltitude.toInt()}ft | " +
                    "SPD ${data.apSpeed.toInt()}kt | VS ${data.apVs.toInt()}fpm",
            style = MaterialTheme.typography.bodySmall
        )
        // COM1 is shown to three decimals and NAV1 to two, both in the default locale; the
        // transponder code is printed unchanged.
        Text(
            "COM1 ${"%.3f".format(data.com1Freq)} | " +
                    "NAV1 ${"%.2f".format(data.nav1Freq)} | " +
                    "XPDR ${data.xpdrCode}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
