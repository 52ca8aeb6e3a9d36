/*
 * Talks to X-Plane over UDP. connect subscribes to every entry in DATAREFS and waits for the first
 * reply, and then a background loop keeps decoding replies into the aircraftData flow. Each reply
 * updates a copy of the current data field by field through with, keyed by dataref id. Outgoing
 * packets are built in little-endian ByteBuffers with a header and a fixed or text body. All
 * sends, including the final close in disconnect, queue on one single-threaded dispatcher.
 */
package com.jalvilia.wedeck.shared.xplane

import com.jalvilia.wedeck.shared.xplane.XPlaneConstants.CoreDataRefs
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * X-Plane 原生 UDP 客户端（RREF 订阅、CMND、DREF、PREL），小端字节序。
 *
 * connect() blocks for up to [ANSWER_TIMEOUT_MS], so call it off the main thread. The send
 * functions may be called from any thread: packets go out in call order on one IO worker.
 */
class XPlaneClient(
    private val host: String,
    private val port: Int = XPlaneConstants.DEFAULT_PORT,
    private val freq: Int = XPlaneConstants.DEFAULT_FREQ,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Parallelism 1 makes launched sends run one at a time, in launch order.
     */
    private val sender = Dispatchers.IO.limitedParallelism(1)
    /**
     * Set by connect; send and disconnect do nothing while it is null.
     */
    private var socket: DatagramSocket? = null
    private var address: InetAddress? = null

    private val _aircraftData = MutableStateFlow(XPlaneAircraftData())
    val aircraftData: StateFlow<XPlaneAircraftData> = _aircraftData

    /** 打开套接字并订阅全部 DATAREFS；X-Plane 在等待时间内应答则返回 true。 */
    fun connect(): Boolean {
        address = InetAddress.getByName(host)
        val s = DatagramSocket().also { socket = it }
        // Subscriptions are queued before the timeout is set, and the receive below waits for the
        // first answer.
        XPlaneConstants.DATAREFS.forEach { send(rref(freq, it)) }
        s.soTimeout = ANSWER_TIMEOUT_MS
        val buf = ByteArray(RECV_SIZE)
        try {
            // Non-RREF packets are skipped. The first RREF reply ends the wait and has already
            // been applied to aircraftData.
            do {
                val p = DatagramPacket(buf, buf.size)
                s.receive(p)
            } while (!handle(p))
        } catch (e: java.net.SocketTimeoutException) {
            // No reply within 2000 ms closes the socket and reports failure.
            s.close()
            return false
        }
        // A timeout of 0 makes receive block indefinitely in the background loop.
        s.soTimeout = 0
        // 收包循环在套接字关闭时结束
        scope.launch {
            // runCatching swallows the exception that receive throws once disconnect closes the
            // socket, so the loop ends quietly.
            runCatching {
                while (true) {
                    val p = DatagramPacket(buf, buf.size)
                    // The same buffer is reused, and handle reads each packet before the next
                    // receive overwrites it.
                    s.receive(p)
                    handle(p)
                }
            }
        }
        return true
    }

    /** 执行 X-Plane 命令，如 sim/operation/pause_toggle */
    fun sendCommand(name: String) = send(text(XPlaneConstants.CMND_HEADER, name))

    /** 写数据引用（DREF：4 字节浮点值 + 500 字节路径） */
    fun setDref(name: String, value: Float) {
        // The 504-byte body is zero-filled by allocate, so a shorter path is padded with zeros
        // after the float value.
        send(packet(XPlaneConstants.DREF_HEADER, 4 + 500).putFloat(value).put(name.toByteArray()))
    }

    /**
     * 重新放置飞机（PREL，loc_specify_lle）。altM 为米，heading 为真航向，airspeed 为节；
     * 在地面时速度为 0。
     */
    fun setPosition(lat: Double, lon: Double, altM: Double, heading: Double, onGround: Boolean, airspeed: Double) {
        // The body is exactly 64 bytes: two ints (8), 16 skipped bytes, and five doubles (40).
        val b = packet(XPlaneConstants.PREL_HEADER, 64).putInt(LOC_SPECIFY_LLE).putInt(0)
        b.position(b.position() + 16)   // apt_id[8]、apt_rwy_idx、apt_rwy_dir 不用
        b.putDouble(lat).putDouble(lon).putDouble(altM).putDouble(heading)
            .putDouble(if (onGround) 0.0 else airspeed * KT_TO_MS)
        send(b)
    }

    /** 以频率 0 退订全部数据引用后关闭套接字 */
    fun disconnect() {
        val s = socket ?: return
        // The unsubscribes use frequency 0 and are queued on sender before the close, so they go
        // out before the socket closes.
        XPlaneConstants.DATAREFS.forEach { send(rref(0, it)) }
        scope.launch(sender) { s.close() }
    }

    /**
     * A 408-byte body: frequency, id, then the name zero-padded to 400 bytes.
     */
    private fun rref(freq: Int, ref: XPlaneConstants.DataRefDef): ByteBuffer =
        packet(XPlaneConstants.RREF_HEADER, 4 + 4 + 400).putInt(freq).putInt(ref.id).put(ref.name.toByteArray())

    /**
     * The body is exactly the string's bytes, with no padding or terminator.
     */
    private fun text(header: String, s: String): ByteBuffer =
        s.toByteArray().let { packet(header, it.size).put(it) }

    /**
     * Allocates header plus body bytes and writes the header, leaving the position at the start of
     * the body for the caller.
     */
    private fun packet(header: String, bodySize: Int): ByteBuffer =
        ByteBuffer.allocate(header.length + bodySize).order(ByteOrder.LITTLE_ENDIAN).put(header.toByteArray())

    private fun send(b: ByteBuffer) {
        val s = socket ?: return
        // array() returns the whole backing array, so a packet is always sent at its full
        // allocated size.
        val bytes = b.array()
        // Send errors are swallowed per packet, so one failure doesn't stop later sends.
        scope.launch(sender) { runCatching { s.send(DatagramPacket(bytes, bytes.size, address, port)) } }
    }

    /** RREF 应答："RREF" + 1 字节，随后每 8 字节为 (int id, float 值)。其他包返回 false。 */
    private fun handle(p: DatagramPacket): Boolean {
        // Only the first four bytes are checked; byte 4 is skipped unread.
        if (p.length < 5 || String(p.data, 0, 4) != "RREF") return false
        val b = ByteBuffer.wrap(p.data, 5, p.length - 5).order(ByteOrder.LITTLE_ENDIAN)
        var d = _aircraftData.value
        // Pairs are applied in order on a local copy, and a trailing fragment shorter than 8 bytes
        // is ignored; a 13-byte packet yields one pair.
        while (b.remaining() >= 8) d = d.with(b.int, b.float)
        // Publishing once per packet means collectors see all of a packet's values together.
        _aircraftData.value = d
        return true
    }

    /** 按 DATAREFS 的 id 写入字段，单位见字段名和仪表页（速度为节，频率为 MHz） */
    private fun XPlaneAircraftData.with(id: Int, v: Float): XPlaneAircraftData {
        val x = v.toDouble()
        return when (id) {
            CoreDataRefs.LATITUDE -> copy(lat = x)
            CoreDataRefs.LONGITUDE -> copy(lon = x)
            CoreDataRefs.ELEVATION -> copy(alt = x)
            CoreDataRefs.IAS -> copy(ias = x)
            // TAS and ground speed arrive in m/s and are stored in knots, so 100 m/s becomes
            // 194.38 kt.
            CoreDataRefs.TAS -> copy(tas = x * MS_TO_KT)
            CoreDataRefs.GROUNDSPEED -> copy(groundSpeed = x * MS_TO_KT)
            CoreDataRefs.VVI -> copy(verticalSpeed = x)
            CoreDataRefs.MAG_HEADING -> copy(headingMag = x)
            CoreDataRefs.TRUE_HEADING -> copy(headingTrue = x)
            CoreDataRefs.PITCH -> copy(pitch = x)
            CoreDataRefs.BANK -> copy(bank = x)
            CoreDataRefs.TOTAL_FUEL -> copy(totalFuelKgs = x)
            // Gear counts as down above 0.5. Flaps become a rounded percentage, e.g. 0.25 becomes
            // 25.
            CoreDataRefs.GEAR -> copy(gearDown = v > 0.5f)
            CoreDataRefs.FLAPS -> copy(flapsPosition = (v * 100).roundToInt())
            CoreDataRefs.ON_GROUND -> copy(onGround = v != 0f)
            CoreDataRefs.MACH -> copy(mach = x)
            // Bare numeric ids are matched literally against the incoming ids.
            18 -> copy(throttle0 = x)
            19 -> copy(throttle1 = x)
            20 -> copy(engineCount = v.toInt())
            CoreDataRefs.ALT_INDICATED -> copy(altIndicated = x)
            30 -> copy(n1Engine0 = x)
            31 -> copy(n1Engine1 = x)
            70 -> copy(apMode = v.toInt())
            71 -> copy(apHeading = x)
            72 -> copy(apAltitude = x)
            73 -> copy(apSpeed = x)
            74 -> copy(apVs = x)
            // Frequencies are divided by 100, so 11030 becomes 110.30.
            60 -> copy(nav1Freq = x / 100)
            64 -> copy(com1Freq = x / 100)
            69 -> copy(xpdrCode = v.toInt())
            in 92..100 -> copy(fuelLevels = fuelLevels.copyOf().also { it[id - 92] = v })
            120 -> copy(gForce = x)
            // The value is multiplied by KG_TO_LB before it is stored in the pound field.
            130 -> copy(fuelTotalCapacityLbs = x * KG_TO_LB)
            in 131..139 -> {
                val r = tankRatios.copyOf().also { it[id - 131] = v }
                // The mask sets bit i for every tank with a positive ratio: ratios 0.5, 0, 0.3
                // give 1 + 4 = 5.
                copy(tankRatios = r, tankRatioMask = r.indices.sumOf { if (r[it] > 0f) 1 shl it else 0 })
            }
            140 -> copy(ambientTemp = x)
            141 -> copy(windDir = x)
            142 -> copy(windSpeed = x)
            144 -> copy(baroPressure = x)
            else -> this   // hpath、y_agl、EGT、燃油流量、运行状态、机型字符串、气压表设定无对应字段
        }
    }

    private companion object {
        const val ANSWER_TIMEOUT_MS = 2000
        /**
         * A datagram longer than 8192 bytes is truncated to fit by receive.
         */
        const val RECV_SIZE = 8192
        const val LOC_SPECIFY_LLE = 6
        const val MS_TO_KT = 1.943844
        const val KT_TO_MS = 0.514444
        const val KG_TO_LB = 2.204623
    }
}
