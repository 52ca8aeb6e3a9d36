/*
 * Immutable record of one flight-plan waypoint; fields other than ident, type and position default
 * to zero or empty.
 */
package com.jalvilia.wedeck.android.plan

data class FlightWaypoint(
    val ident: String,
    val type: WpType,
    val lat: Double,
    val lon: Double,
    val altitude: Int = 0,
    val airway: String = "",
    val distFromPrev: Double = 0.0,
    val bearing: Double = 0.0,
    val cumDist: Double = 0.0,
    val fixRole: String = "",
    val heading: Double = 0.0,
)
