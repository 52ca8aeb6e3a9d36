/*
 * One aircraft's state parsed from a traffic feed; fields default to empty or zero, and
 * hasPosition marks whether lat and lon are real.
 */
package com.jalvilia.wedeck.android.traffic

data class AdsbAircraft(
    val icao24: String = "",
    val callsign: String = "",
    val originCountry: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val baroAltitude: Double = 0.0,
    val onGround: Boolean = false,
    val velocity: Double = 0.0,
    val trueTrack: Double = 0.0,
    val verticalRate: Double = 0.0,
    val squawk: String = "",
    val hasPosition: Boolean = false,
)
