/*
 * Drives SimulatorConnection against a local XPlanePeer on loopback. It checks live data and a
 * written dataref coming back, the saved connection history, and an error followed by a retry from
 * onForeground. Main-dispatcher work runs only when waitFor idles the main looper, so every wait
 * polls that looper between short real sleeps.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import android.os.Looper
import com.jalvilia.wedeck.android.SimulatorConnection.Status
import com.jalvilia.wedeck.shared.xplane.XPlanePeer
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimulatorConnectionTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** 主线程（Dispatchers.Main）的任务要靠 idle() 执行 */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Conditions are polled for at most 6 s of real time, after which the check fails the test
        // with the given label.
        val end = System.currentTimeMillis() + 6000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun connectShowsLiveDataAndDrefComesBack() = XPlanePeer().use { peer ->
        peer.values += mapOf(
            "sim/flightmodel/position/latitude" to 31.25f,
            "sim/flightmodel/position/longitude" to 121.5f,
            "sim/cockpit2/gauges/indicators/altitude_ft_pilot" to 3500.7f,
            "sim/flightmodel/position/mag_psi" to 271.5f,
            "sim/flightmodel/position/indicated_airspeed" to 180f,
            "sim/cockpit2/gauges/indicators/vvi_fpm_pilot" to -500f,
        )
        val conn = SimulatorConnection(app)
        conn.connect(ConnectionSettings("XPlane", "127.0.0.1", peer.port))
        // the peer answers each subscription as it comes, so the first data may be only partly filled in
        val live = SimulatorConnection.AircraftInfo(31.25, 121.5, "3500 ft", "271°", "180 kts", "-500 fpm", false, "实时")
        // Waiting for full equality covers the partly filled first updates. The expected strings
        // show the formatting: 3500.7 ft reads "3500 ft", 271.5 reads "271°", and -500 fpm keeps
        // its sign.
        waitFor("data") { conn.aircraftInfo.value == live }
        assertEquals(Status.CONNECTED, conn.status.value)
        // 12150 written to the COM1 frequency dataref comes back in aircraftData as com1Freq
        // 121.5, that is, divided by 100.
        conn.setDref("sim/cockpit/radios/com1_freq_hz", 12150f)
        waitFor("dref back") { conn.aircraftData.value.com1Freq == 121.5 }
        conn.disconnect()
        // Disconnecting resets aircraftInfo to its default-constructed value.
        assertEquals(SimulatorConnection.AircraftInfo(), conn.aircraftInfo.value)
    }

    @Test fun historyKeepsTenNewestAndReplacesSameTypeHostPort() {
        for (i in 1..11) SimulatorConnection.saveConnection(app, ConnectionSettings("XPlane", "host$i", 49000))
        // Eleven distinct hosts overflow the ten-entry cap, so host1 is dropped. Saving host5
        // again moves it to the front instead of adding a duplicate.
        SimulatorConnection.saveConnection(app, ConnectionSettings("XPlane", "host5", 49000))
        assertEquals(listOf(5, 11, 10, 9, 8, 7, 6, 4, 3, 2).map { "host$it" },
            SimulatorConnection.loadHistory(app).map { it.host })
        // Same host but a different type and port counts as a new entry. It goes first and pushes
        // host2 out, so the size stays 10.
        SimulatorConnection.saveConnection(app, ConnectionSettings("MSFS", "host5", 500))
        val h = SimulatorConnection.loadHistory(app)
        assertEquals(listOf(ConnectionSettings("MSFS", "host5", 500), ConnectionSettings("XPlane", "host5", 49000)), h.take(2))
        assertEquals(10, h.size)
        assertEquals(h[0], SimulatorConnection.loadLast(app))
        // 读不出的条目被丢弃
        app.getSharedPreferences("wedeck_connections", Context.MODE_PRIVATE).edit()
            .putString("connection_history", """["{\"host\":1}", ${org.json.JSONObject.quote(connectionSettingsToJson(h[0]))}]""")
            .commit()
        // History is stored as a JSON array of JSON strings, which is why the valid entry is
        // quoted before being placed in the array.
        assertEquals(listOf(h[0]), SimulatorConnection.loadHistory(app))
    }

    @Test fun unreachableEndsInErrorAndOnForegroundRetriesIt() {
        // Binding and closing a DatagramSocket yields a loopback port where nothing answers until
        // XPlanePeer later binds that same port.
        val port = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val conn = SimulatorConnection(app)
        conn.onForeground()   // 从未连接：不动
        assertEquals(Status.DISCONNECTED, conn.status.value)
        conn.connect(ConnectionSettings("XPlane", "127.0.0.1", port))
        waitFor("error") { conn.status.value == Status.ERROR }
        XPlanePeer(port).use {
            conn.onForeground()
            waitFor("retry") { conn.status.value == Status.CONNECTED }
            conn.disconnect()
            conn.onForeground()   // 主动断开后不重连
            assertEquals(Status.DISCONNECTED, conn.status.value)
        }
    }
}
