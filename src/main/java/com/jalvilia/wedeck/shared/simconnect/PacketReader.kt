/*
 * Reads little-endian values from a byte array one after another, moving a private cursor forward
 * by each value's size. This matches the layout PacketBuilder writes. Reading past the end throws
 * from the array access, and remaining reports how many bytes are left.
 */
package com.jalvilia.wedeck.shared.simconnect

/**
 * PacketReader — 从 ByteArray 按小端序读取 SimConnect 数据。
 */
class PacketReader(private val data: ByteArray, private var offset: Int = 0) {

    fun readByte(): Int {
        val v = data[offset].toInt() and 0xFF
        offset++
        return v
    }

    fun readInt32(): Int {
        val v = (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
        offset += 4
        return v
    }

    fun readUint32(): Int = readInt32()

    fun readInt64(): Long {
        // Each half is masked to 32 bits so that sign extension of the low word cannot set high
        // bits; the low word comes first.
        val l0 = readInt32().toLong() and 0xFFFFFFFFL
        val l1 = readInt32().toLong() and 0xFFFFFFFFL
        return (l1 shl 32) or l0
    }

    fun readFloat32(): Float {
        val bits = readInt32()
        return Float.fromBits(bits)
    }

    fun readFloat64(): Double {
        val bits = readInt64()
        return Double.fromBits(bits)
    }

    fun readString(length: Int): String {
        val bytes = data.copyOfRange(offset, offset + length)
        offset += length
        // The text stops at the first zero byte, but the full length is always consumed.
        val nullIdx = bytes.indexOf(0)
        val validBytes = if (nullIdx >= 0) bytes.copyOfRange(0, nullIdx) else bytes
        return validBytes.toString(Charsets.UTF_8)
    }

    fun readString256(): String = readString(256)

    fun remaining(): Int = data.size - offset

    fun skip(n: Int) { offset += n }

    fun slice(length: Int): ByteArray {
        val result = data.copyOfRange(offset, offset + length)
        offset += length
        return result
    }
}
