package com.jalvilia.wedeck.android.traffic

/**
 * 飞行数据飞行员信息。
 */
data class NetworkPilot(
    val callsign: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val alt: Double = 0.0,
    val heading: Double = 0.0,
    val groundSpeed: Double = 0.0,
    val transponder: Int = 0,
    val verticalSpeed: Int = 0,
    val aircraftType: String = "",
    val airportDep: String = "",
    val airportArr: String = "",
    val airportDepName: String = "",
    val airportArrName: String = "",
    val flightPlan: String = "",
    val duration: Int = 0,
    val online: Boolean = true
)
