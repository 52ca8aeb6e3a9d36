/*
 * Tests XPlaneClient over UDP against an XPlanePeer on loopback, which records RREF subscriptions
 * and DREF writes and sends back the values of subscribed names. The first test seeds values,
 * connects, checks packet sizes, and then waits until a value it wrote reaches aircraftData
 * through the peer. The other tests cover connect failing when nothing answers, and the layout of
 * command, position and unsubscribe packets.
 */
package com.jalvilia.wedeck.shared.xplane

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// Robolectric's class loader: coroutines probe android.os.Build, which must not be touched outside the sandbox
@RunWith(RobolectricTestRunner::class)
class XPlaneClientTest {
    private val peer = XPlanePeer()

    /**
     * Closing the socket makes the peer thread's receive throw, which ends its loop.
     */
    @After fun close() = peer.close()

    @Test fun connectSubscribesEveryDatarefAndDataFillsAircraftData() {
        // The peer only echoes names that the client subscribed to; any name not seeded here comes
        // back as 0.
        peer.values += mapOf(
            "sim/flightmodel/position/indicated_airspeed" to 250f,
            "sim/cockpit/radios/com1_freq_hz" to 12345f,
            "sim/flightmodel/controls/flaprat" to 0.5f,
            "sim/flightmodel/failures/onground" to 1f,
            "sim/flightmodel/weight/m_fuel[2]" to 300f,
            "sim/aircraft/overflow/acf_tank_rat[1]" to 0.5f,
            "sim/aircraft/weight/acf_m_fuel_tot" to 1000f,
        )
        // The last argument, 7, is expected below as the frequency of every subscription.
        val client = XPlaneClient("127.0.0.1", peer.port, 7)
        assertTrue(client.connect())
        // 413 = 13 header bytes (frequency at 5, index at 9) + a 400-byte name field.
        assertEquals(413, peer.next("RREF").limit())
        // 写入的 DREF 经对端回到数据中（地速 m/s → kt）
        client.setDref("sim/flightmodel/position/groundspeed", 100f)
        // 509 = 9 header bytes (value at 5) + a 500-byte name field.
        assertEquals(509, peer.next("DREF").limit())
        // Ground speed only becomes non-zero after the peer has stored the DREF and replied with
        // it.
        val d = runBlocking { withTimeout(3000) { client.aircraftData.first { it.groundSpeed > 0 } } }
        assertEquals(XPlaneConstants.DATAREFS.associate { it.id to (it.name to 7) }, peer.subs.toMap())
        // 100 m/s × 1.9438 ≈ 194.38 kt.
        assertEquals(194.38, d.groundSpeed, 0.01)
        assertEquals(250.0, d.ias, 0.0)
        // The raw 12345 is divided by 100 to give 123.45.
        assertEquals(123.45, d.com1Freq, 1e-3)
        // A flap ratio of 0.5 becomes 50.
        assertEquals(50, d.flapsPosition)
        assertTrue(d.onGround)
        assertEquals(300f, d.fuelLevels[2])
        // Only tank 1 has a non-zero ratio (0.5), so only bit 1 is set.
        assertEquals(0b10, d.tankRatioMask)
        // 1000 × 2.2046 ≈ 2204.6 lbs.
        assertEquals(2204.6, d.fuelTotalCapacityLbs, 0.1)
        client.disconnect()
    }

    @Test fun connectIsFalseWhenNobodyAnswers() {
        // The peer still records packets but never replies.
        peer.answer = false
        val t0 = System.nanoTime()
        assertFalse(XPlaneClient("127.0.0.1", peer.port, 5).connect())
        // connect() must give up in under five seconds.
        assertTrue(System.nanoTime() - t0 < 5_000_000_000)
    }

    @Test fun commandPositionAndDisconnectPackets() {
        val client = XPlaneClient("127.0.0.1", peer.port, 5)
        assertTrue(client.connect())
        client.sendCommand("sim/operation/pause_toggle")
        client.setPosition(31.5, 121.25, 1000.0, 90.0, false, 100.0)
        client.setPosition(31.5, 121.25, 4.0, 270.0, true, 100.0)
        // The peer queues packets whether or not they are read, so they are checked after
        // disconnect.
        client.disconnect()
        // The whole packet is the header, a NUL byte and the command path.
        assertEquals("CMND\u0000sim/operation/pause_toggle", String(peer.next("CMND").array()))
        val air = peer.next("PREL")
        // 69 bytes: an int at 5, doubles for latitude, longitude, altitude and heading at 29 to
        // 53, and speed at 61.
        assertEquals(69, air.limit())
        assertEquals(6, air.getInt(5))   // loc_specify_lle
        assertEquals(listOf(31.5, 121.25, 1000.0, 90.0), (29..53 step 8).map { air.getDouble(it) })
        // 100 kt ÷ 1.9438 ≈ 51.44 m/s.
        assertEquals(51.44, air.getDouble(61), 0.01)   // 100 kt → m/s
        // The second call, with onGround true, sends speed 0.
        assertEquals(0.0, peer.next("PREL").getDouble(61), 0.0)
        // 退订：每个订阅以频率 0 重发
        val end = System.currentTimeMillis() + 3000
        // Unsubscribes arrive asynchronously, so this polls for up to three seconds.
        while (peer.subs.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(emptyMap<Int, Pair<String, Int>>(), peer.subs.toMap())
    }
}
