/*
 * Receives on a loopback UDP socket in one daemon thread while the test thread reads packets, subs
 * and values, so these are concurrent collections and answer is volatile. Each datagram is copied,
 * parsed by its four-byte header, queued for next() and, if answer is set, answered. close() makes
 * receive throw, and runCatching absorbs that to end the thread.
 */
package com.jalvilia.wedeck.shared.xplane

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * 测试用 X-Plane 对端（127.0.0.1）：记录收到的包，RREF 记入 subs（频率 0 退订），DREF 写入 values，
 * answer 为 true 时每收到一包就按全部订阅回送 values 中的值（缺省 0）。
 */
class XPlanePeer(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(port, InetAddress.getLoopbackAddress())
    /**
     * With the default port 0, this is the free port the OS assigned.
     */
    val port: Int = socket.localPort
    val packets = LinkedBlockingQueue<ByteBuffer>()
    val subs = ConcurrentHashMap<Int, Pair<String, Int>>()
    val values = ConcurrentHashMap<String, Float>()
    @Volatile var answer = true

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            runCatching {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    socket.receive(p)
                    // The shared buffer is copied to the packet's own length, so later receives do
                    // not overwrite queued packets.
                    val b = ByteBuffer.wrap(buf.copyOf(p.length)).order(ByteOrder.LITTLE_ENDIAN)
                    when (String(buf, 0, 4)) {
                        "RREF" -> if (b.getInt(5) > 0) subs[b.getInt(9)] = cstr(b, 13) to b.getInt(5) else subs.remove(b.getInt(9))
                        "DREF" -> values[cstr(b, 9)] = b.getFloat(5)
                    }
                    // Every packet is queued, including ones with headers not handled above.
                    packets.add(b)
                    if (answer) reply(p.socketAddress)
                }
            }
        }
    }

    private fun reply(to: SocketAddress) {
        // "RREF," is 5 bytes, plus 8 per subscription; for example, 3 subscriptions give 29 bytes.
        // This runs on the receive thread, the only writer of subs, so the count cannot change
        // before the loop.
        val b = ByteBuffer.allocate(5 + 8 * subs.size).order(ByteOrder.LITTLE_ENDIAN).put("RREF,".toByteArray())
        subs.forEach { (i, s) -> b.putInt(i).putFloat(values[s.first] ?: 0f) }
        // Sends only position() bytes, which is what was written.
        socket.send(DatagramPacket(b.array(), b.position(), to))
    }

    private fun cstr(b: ByteBuffer, at: Int): String {
        var end = at
        // Stops at the first NUL or at the packet end, so an unterminated name runs to the end.
        while (end < b.limit() && b.get(end) != 0.toByte()) end++
        return String(b.array(), at, end - at)
    }

    /** 下一个以 header 开头的包（2 秒内） */
    fun next(header: String): ByteBuffer {
        // Packets with other headers are dropped, so they cannot be returned by later calls.
        while (true) {
            // Throws IllegalStateException if no packet at all arrives within two seconds.
            val b = checkNotNull(packets.poll(2, TimeUnit.SECONDS)) { "no $header packet" }
            if (String(b.array(), 0, 4) == header) return b
        }
    }

    override fun close() = socket.close()
}
