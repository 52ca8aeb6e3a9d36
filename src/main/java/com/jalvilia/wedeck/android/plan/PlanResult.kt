/*
 * Immutable result pairing a list of path points with a distance value.
 */
package com.jalvilia.wedeck.android.plan

data class PlanResult(
    val points: List<PathPoint>,
    val distanceNm: Double,
)
