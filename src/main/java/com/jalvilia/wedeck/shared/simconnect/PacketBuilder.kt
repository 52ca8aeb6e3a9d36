/*
 * Assembles an outgoing SimConnect frame in a fixed 4096-byte buffer and writes every value
 * little-endian. Writing starts at PACKET_HEADER_SIZE, and callers append payload fields in
 * protocol order through the chained put methods. build then fills the header fields at offsets 0
 * to 15 and returns a copy trimmed to the bytes written. The positional forms of putInt32 and
 * putUint64 patch an earlier spot without moving offset.
 */
package com.jalvilia.wedeck.shared.simconnect

/**
 * PacketBuilder — 构造 SimConnect 帧。
 *
 * 帧格式：[FrameHeader 16B][Payload]
 */
class PacketBuilder(private val packetTypeId: Int, private val protocol: Int) {
    /**
     * Frames are limited to 4096 bytes; a write past that throws ArrayIndexOutOfBoundsException.
     */
    private val buffer = ByteArray(4096)
    var offset: Int = SimConnectConstants.PACKET_HEADER_SIZE
        private set

    fun putByte(value: Int): PacketBuilder {
        buffer[offset] = value.toByte()
        offset++
        return this
    }

    /**
     * With atOffset >= 0 the value is written there and offset stays put; otherwise it is
     * appended. For example, 0x12345678 is stored as 78 56 34 12.
     */
    fun putInt32(value: Int, atOffset: Int = -1): PacketBuilder {
        val pos = if (atOffset >= 0) atOffset else offset
        buffer[pos] = (value and 0xFF).toByte()
        buffer[pos + 1] = ((value shr 8) and 0xFF).toByte()
        buffer[pos + 2] = ((value shr 16) and 0xFF).toByte()
        buffer[pos + 3] = ((value shr 24) and 0xFF).toByte()
        if (atOffset < 0) offset += 4
        return this
    }

    fun putUint32(value: Int, atOffset: Int = -1): PacketBuilder = putInt32(value, atOffset)

    fun putUint64(value: Long, atOffset: Int = -1): PacketBuilder {
        val pos = if (atOffset >= 0) atOffset else offset
        for (i in 0 until 8) {
            buffer[pos + i] = ((value shr (i * 8)) and 0xFFL).toByte()
        }
        if (atOffset < 0) offset += 8
        return this
    }

    fun putFloat32(value: Float): PacketBuilder {
        val bits = value.toRawBits()
        for (i in 0 until 4) {
            buffer[offset + i] = ((bits shr (i * 8)) and 0xFF).toByte()
        }
        offset += 4
        return this
    }

    fun putFloat64(value: Double): PacketBuilder {
        val bits = value.toRawBits()
        for (i in 0 until 8) {
            buffer[offset + i] = ((bits shr (i * 8)) and 0xFFL).toByte()
        }
        offset += 8
        return this
    }

    fun putString(value: String, fixedLength: Int): PacketBuilder {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // For fixedLength of at least 1, at most fixedLength - 1 bytes are copied, so the field
        // ends in at least one zero byte and the rest is zero-filled. For example, "abc" with 8
        // gives 61 62 63 00 00 00 00 00.
        val writeLen = minOf(bytes.size, fixedLength - 1)
        bytes.copyInto(buffer, offset, 0, writeLen)
        for (i in writeLen until fixedLength) {
            buffer[offset + i] = 0
        }
        offset += fixedLength
        return this
    }

    fun putString256(value: String): PacketBuilder = putString(value, 256)

    fun putBytes(data: ByteArray): PacketBuilder {
        data.copyInto(buffer, offset, 0, data.size)
        offset += data.size
        return this
    }

    /** 构建完整帧。 */
    fun build(sendId: Int): ByteArray {
        // 回填 FrameHeader 字段
        putInt32(offset, 0)                                        // packetSize
        // At this point offset is the full frame length, header included. The positional writes
        // leave it unchanged, so calling build again rewrites the same header.
        putInt32(protocol, 4)                                      // protocol
        putInt32(SimConnectConstants.TYPE_MASK or packetTypeId, 8) // packetType
        putInt32(sendId, 12)                                       // sendId

        return buffer.copyOf(offset)
    }
}
