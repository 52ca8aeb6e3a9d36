/*
 * Tests the SimConnect client stack against a real loopback TCP ServerSocket that stands in for
 * the simulator. The manager test connects first, then accepts the connection that is already
 * waiting and reads back every packet connect() wrote, decoding each with packet() and
 * PacketReader. It then writes frames built by recvFrame to feed aircraft data and a quit. The
 * transport test checks single client send calls, and the last test checks that an all-failing
 * server list ends in ERROR. Each test instance owns a fresh localServer and must close it in its
 * finally block.
 */
package com.jalvilia.wedeck.shared.simconnect

import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.jalvilia.wedeck.shared.simconnect.SimConnectManager.ConnectionState
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

/** A frame as the server sends it: [size][recv id][0], then the int32s and the tail. */
internal fun recvFrame(id: Int, vararg ints: Int, tail: ByteArray = ByteArray(0)): ByteArray =
    ByteBuffer.allocate(12 + 4 * ints.size + tail.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The size field counts the whole frame, header included: recvFrame(3) gives 12 bytes with
        // size 12, and an id with five ints plus an 84-byte tail gives 12 + 20 + 84 = 116.
        putInt(capacity()).putInt(id).putInt(0)
        ints.forEach { putInt(it) }
        put(tail)
    }.array()

/**
 * Pads with zero bytes or truncates to exactly n bytes, so fixed("ab", 4) gives 'a', 'b', 0, 0.
 */
internal fun fixed(s: String, n: Int) = s.toByteArray().copyOf(n)

/** The next packet a client sent: its id (without the 0xF0000000 mark) and a reader over its payload. */
private fun DataInputStream.packet(): Pair<Int, PacketReader> {
    // A client header is 16 bytes: size at 0, protocol at 4 and id at 8; the int at 12 is not
    // checked.
    val head = ByteArray(16).also { readFully(it) }
    val h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
    val body = ByteArray(h.getInt(0) - 16).also { readFully(it) }
    assertEquals(Protocol.KittyHawk.ordinal, h.getInt(4))
    // Masking keeps the low 28 bits, so the returned id can be compared with plain numbers such as
    // 1, 12, 14 or 23.
    return (h.getInt(8) and 0x0FFFFFFF) to PacketReader(body)
}

// Robolectric's class loader: coroutines probe android.os.Build, which must not be touched outside the sandbox
@RunWith(RobolectricTestRunner::class)
class SimConnectManagerTest {
    /**
     * Port 0 lets the OS pick a free port, and the backlog of 1 lets the client's connect complete
     * before accept() is called.
     */
    private val localServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    /**
     * The name "peer" comes back as the manager's simInfo.
     */
    private fun server(port: Int) = SimConnectServer("127.0.0.1", port, Protocol.KittyHawk, "peer")

    @Test
    fun connectsRegistersPublishesAircraftDataAndQuits() = runBlocking {
        // The manager runs its coroutines on runBlocking's single thread, so they only advance
        // when this test suspends; that is why yield() is needed and why disconnect() must run
        // before the block can return.
        val manager = SimConnectManager(this)
        // Bounds accept() to five seconds, so a connect that never happened fails the test instead
        // of hanging it.
        localServer.soTimeout = 5000
        try {
            manager.connect(listOf(server(localServer.localPort)))
            yield() // the manager's event listener subscribes before this thread blocks on the socket
            assertEquals(ConnectionState.CONNECTED, manager.connectionState.value)
            assertEquals("peer", manager.simInfo.value)

            // Everything connect() sent is already queued on the accepted socket
            val peer = localServer.accept().apply { soTimeout = 5000 }
            val input = DataInputStream(peer.getInputStream())
            // Fifteen packets: one open (1), eleven data definitions (12), two event subscriptions
            // (23) and one data request (14).
            val sent = List(15) { input.packet() }
            assertEquals(listOf(1) + List(11) { 12 } + listOf(23, 23, 14), sent.map { it.first })
            assertEquals("GarmeTia", sent[0].second.readString256())
            // Every definition uses definition id 1, followed by a name string and a unit string
            // in DEFINITION_VARIABLES order.
            assertEquals(AircraftData.DEFINITION_VARIABLES, sent.subList(1, 12).map { (_, r) ->
                assertEquals(1, r.readInt32())
                r.readString256() to r.readString256()
            })
            // datum type (SIM ON GROUND as INT32, the rest FLOAT64), epsilon 0, datum id unused
            val float64 = Triple(4, 0f, -1)
            assertEquals(List(6) { float64 } + Triple(1, 0f, -1) + List(4) { float64 },
                sent.subList(1, 12).map { (_, r) -> Triple(r.readInt32(), r.readFloat32(), r.readInt32()) })
            assertEquals(listOf(200 to "SimStart", 201 to "SimStop"),
                sent.subList(12, 14).map { (_, r) -> r.readInt32() to r.readString256() })
            // Request id 100, definition 1, object 0, period 4.
            assertEquals(listOf(100, 1, 0, 4), sent[14].second.let { r -> List(4) { r.readInt32() } })

            val expected = AircraftData(31.1, 121.8, 3500.0, 344.0, 210.0, 1200.0, false, 205.0, 350.0, 6.5, -12.0)
            // 84 bytes = ten doubles (80) plus one int32 (4), placed seventh to match the INT32
            // definition; 0 there must decode to onGround false.
            val data = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN).apply {
                with(expected) { listOf(latitude, longitude, altitude, heading, speed, verticalSpeed).forEach { putDouble(it) } }
                putInt(0)
                with(expected) { listOf(groundSpeed, compass, pitch, bank).forEach { putDouble(it) } }
            }.array()
            val out = peer.getOutputStream()
            // The ints before the data repeat 100 and 1, the request and definition ids sent
            // above.
            out.write(recvFrame(8, 0, 100, 1, 0, 1, tail = data))
            assertEquals(expected, withTimeout(5000) { manager.aircraftData.first { it != null } })

            // A bare frame with recv id 3 and no payload must drive the manager to DISCONNECTED.
            out.write(recvFrame(3))
            withTimeout(5000) { manager.connectionState.first { it == ConnectionState.DISCONNECTED } }
            peer.close()
        } finally {
            // Runs even when an assertion fails, so a broken test still releases the port.
            manager.disconnect() // ends the listener and the reader, so runBlocking returns
            localServer.close()
        }
    }

    @Test
    fun clientSendMethodsReachTheServerWithTheProtocolsNumbers() = runBlocking {
        val client = SimConnectClient()
        // Uses the transport directly, without a manager, so only the packets sent by these client
        // calls follow the open.
        val transport = SimConnectTransport(client, this)
        localServer.soTimeout = 5000
        try {
            transport.connect(server(localServer.localPort)).getOrThrow()
            val input = DataInputStream(localServer.accept().apply { soTimeout = 5000 }.getInputStream())
            assertEquals(1, input.packet().first)
            client.addToDataDefinition(2, "PLANE ALTITUDE", "feet")
            client.requestDataOnSimObject(7, 2)
            val (def, r) = input.packet()
            assertEquals(12, def)
            // skip(512) steps over the two 256-byte strings (name and units) and lands on the
            // datum type.
            assertEquals(listOf(2, 4), listOf(r.readInt32().also { r.skip(512) }, r.readInt32())) // default FLOAT64
            val (req, q) = input.packet()
            assertEquals(14, req)
            // Request 7, definition 2, object 0, period 3.
            assertEquals(listOf(7, 2, 0, 3), List(4) { q.readInt32() }) // default period SIM_FRAME
        } finally {
            transport.disconnect()
            localServer.close()
        }
    }

    @Test
    fun everyServerFailingEndsInError() = runBlocking {
        // Closing the listener first makes every connection to that port fail; both list entries
        // use it, so the manager has to try and fail each one.
        val closedPort = localServer.localPort.also { localServer.close() }
        val manager = SimConnectManager(this)
        manager.connect(listOf(server(closedPort), server(closedPort)))
        // This is read right after connect() returns, so connect() must finish trying every server
        // before it returns.
        assertEquals(ConnectionState.ERROR, manager.connectionState.value)
    }
}
