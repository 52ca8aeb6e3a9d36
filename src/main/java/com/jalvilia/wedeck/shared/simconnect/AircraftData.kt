/*
 * Holds one sample of aircraft position and attitude and decodes it from a SimConnect data block.
 * DEFINITION_VARIABLES lists the simulation variables and their units in the same order that
 * fromBytes reads them. The registered definition and the decoding must stay aligned, so adding,
 * removing or reordering a variable needs the same change in both places.
 */
package com.jalvilia.wedeck.shared.simconnect

/**
 * AircraftData — 从 SimConnect 接收的飞机运行时数据。
 *
 * 数据定义约束：
 * - 只包含 float64 和 int32
 */
data class AircraftData(
    val latitude: Double,       // 纬度
    val longitude: Double,      // 经度
    val altitude: Double,       // 海拔高度 (feet)
    val heading: Double,        // 机头真航向 (degrees)
    val speed: Double,          // 真空速 (knots)
    val verticalSpeed: Double,  // 垂直速度 (feet/min)
    val onGround: Boolean,      // 是否在地面 (int32, 非 0 为 true)
    val groundSpeed: Double,    // 地速 (knots)
    val compass: Double,        // 罗盘航向 (degrees)
    val pitch: Double,          // 俯仰角 (degrees)
    val bank: Double,           // 横滚角 (degrees)
) {
    companion object {
        /** SimConnect 数据定义变量列表 */
        val DEFINITION_VARIABLES: List<Pair<String, String>> = listOf(
            "PLANE LATITUDE" to "degrees",
            "PLANE LONGITUDE" to "degrees",
            "PLANE ALTITUDE" to "feet",
            "PLANE HEADING DEGREES TRUE" to "degrees",
            "AIRSPEED TRUE" to "knots",
            "VERTICAL SPEED" to "feet per minute",
            "SIM ON GROUND" to "bool",
            "GROUND VELOCITY" to "knots",
            "PLANE HEADING DEGREES MAGNETIC" to "degrees",
            "PLANE PITCH DEGREES" to "degrees",
            "PLANE BANK DEGREES" to "degrees",
        )

        /** 从数据区字节解码 */
        fun fromBytes(data: ByteArray): AircraftData {
            // Reads little-endian from offset 0: ten float64 values and one int32, 84 bytes in
            // all. A shorter array throws from the reader's array access.
            val r = PacketReader(data)
            return AircraftData(
                latitude = r.readFloat64(),
                longitude = r.readFloat64(),
                altitude = r.readFloat64(),
                heading = r.readFloat64(),
                speed = r.readFloat64(),
                verticalSpeed = r.readFloat64(),
                onGround = r.readInt32() != 0,
                groundSpeed = r.readFloat64(),
                compass = r.readFloat64(),
                pitch = r.readFloat64(),
                bank = r.readFloat64(),
            )
        }
    }
}
