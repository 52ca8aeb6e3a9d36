/*
 * Exercises the control tab and flight recording against a local XPlanePeer. The UI test connects
 * through settings, then checks that a button press reaches the peer as a CMND packet and that
 * picking a runway sends a PREL packet with its position and heading. The other tests drive
 * SimulatorConnection directly: recording under Robolectric's clock, and refusal after the trial
 * has expired.
 */
package com.jalvilia.wedeck.android.control

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.jalvilia.wedeck.android.MainActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.jalvilia.wedeck.android.ConnectionSettings
import com.jalvilia.wedeck.android.SimulatorConnection
import com.jalvilia.wedeck.shared.xplane.XPlanePeer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Connects and polls for up to 6 s of real time, idling the main looper each turn so
     * main-thread work can run.
     */
    private fun connected(peer: XPlanePeer): SimulatorConnection {
        val conn = SimulatorConnection(app)
        conn.connect(ConnectionSettings("XPlane", "127.0.0.1", peer.port))
        val end = System.currentTimeMillis() + 6000
        while (conn.status.value != SimulatorConnection.Status.CONNECTED) {
            check(System.currentTimeMillis() < end) { "not connected" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        return conn
    }

    /** 用户路径：设置页连接本机 X-Plane 对端，控制页发命令、按跑道重定位。 */
    @Test fun commandAndRepositionFromTheTabReachXPlane() = XPlanePeer().use { peer ->
        app.getSharedPreferences("wedeck_nav", Context.MODE_PRIVATE).edit().putBoolean("use_online_nav", false).commit()
        // The nav preference is committed before launch, so the activity starts with
        // use_online_nav already false.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("设置").performClick()
            // Fields are found by their label among editable nodes, and replacement overwrites any
            // prefilled value.
            rule.onNode(hasSetTextAction() and hasText("主机")).performTextReplacement("127.0.0.1")
            rule.onNode(hasSetTextAction() and hasText("端口")).performTextReplacement(peer.port.toString())
            rule.onNodeWithText("连接").performClick()
            // The connected label may appear anywhere on screen; six seconds are allowed for it.
            rule.waitUntil(6000) { rule.onAllNodes(hasText("已连接")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("控制").performClick()
            rule.onNodeWithText("起落架").performClick()
            // next returns the peer's next packet with the CMND header.
            val cmnd = peer.next("CMND")
            // The command text starts after the 5-byte header and is padded with NULs, so limit −
            // 5 bytes are read and the trailing NULs trimmed.
            assertEquals("sim/flight_controls/landing_gear_toggle", String(cmnd.array(), 5, cmnd.limit() - 5).trimEnd('\u0000'))

            rule.onNode(hasSetTextAction() and hasText("机场 ICAO")).performTextInput("ZBAA")
            rule.onNodeWithText("查询").performClick()
            rule.waitUntil(3000) { rule.onAllNodes(hasText("RWY 36R")).fetchSemanticsNodes().isNotEmpty() }
            // The runway row may sit off screen in the results, so it is scrolled to before the
            // click.
            rule.onNodeWithText("RWY 36R").performScrollTo().performClick()
            val prel = peer.next("PREL")
            // PREL: header(5) type(4) plane(4) apt/rwy(16) lat lon ele psi speed
            assertEquals(40.0570, prel.getDouble(29), 1e-9)
            // Offsets follow the layout above: 5+4+4+16 = 29 for lat, then 8-byte doubles put lon
            // at 37, ele at 45, psi at 53 and speed at 61.
            assertEquals(116.6070, prel.getDouble(37), 1e-9)
            assertEquals(359.6, prel.getDouble(53), 1e-9)
            assertEquals(0.0, prel.getDouble(61), 0.0)   // 在地面
        }
    }

    @Test fun recordingSamplesOncePerSecondUntilStopped() = XPlanePeer().use { peer ->
        peer.values["sim/flightmodel/position/latitude"] = 40.07f
        val conn = connected(peer)
        val end = System.currentTimeMillis() + 6000
        // Polling until latitude is non-zero ensures real data has arrived before recording
        // starts, so the first sample carries 40.07.
        while (conn.aircraftData.value.lat == 0.0) {
            check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        conn.startRecording()
        conn.startRecording()   // 录制中再次开始被忽略
        assertTrue(conn.recordingState.value)
        // Each idleFor advances the looper clock one second, so 3 s are recorded: 3 samples, or 4
        // if one is also taken at the start.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        conn.stopRecording()
        val sessions = conn.flightRecorder.getSessions()
        assertEquals(1, sessions.size)
        val samples = conn.flightRecorder.getSamples(sessions[0].id)
        assertTrue("samples ${samples.size}", samples.size in 3..4)
        assertEquals(samples.sortedBy { it.timestamp }, samples)
        // 40.07 sent as a float does not widen to exactly 40.07 as a double, hence the 1e-4
        // tolerance.
        assertEquals(40.07, samples[0].lat, 1e-4)
        conn.disconnect()
    }

    @Test fun recordingRefusedWhenTheTrialHasExpired() {
        app.getSharedPreferences("wedeck_license", Context.MODE_PRIVATE).edit()
            .putLong("first_launch", System.currentTimeMillis() - 30L * 86_400_000).commit()
        val conn = SimulatorConnection(app)
        conn.startRecording()
        // With the trial expired and no connection made, startRecording leaves the state false and
        // creates no session.
        assertEquals(false, conn.recordingState.value)
        assertEquals(emptyList<Any>(), conn.flightRecorder.getSessions())
    }
}
