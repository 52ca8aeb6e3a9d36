/*
 * Immutable result holding origin, destination, waypoint list and total distance figure.
 */
package com.jalvilia.wedeck.android.plan

data class PlanResultUi(
    val origin: String,
    val dest: String,
    val waypoints: List<FlightWaypoint>,
    val totalDistanceNm: Double,
)
