/*
 * Holds one airport's position, elevation, tower flag, runway and frequency lists, and tower
 * frequency as an immutable value.
 */
package com.jalvilia.wedeck.android.navdata

data class AirportDetail(
    val icao: String, val name: String,
    val lat: Double, val lon: Double,
    val elevation: Int, val hasTower: Boolean,
    val runwayCount: Int,
    val runways: List<RunwayInfo>,
    val frequencies: List<FrequencyInfo>,
    val towerFreq: Double,
)
