/*
 * Immutable coordinate point with an ident, and an airway name that is optional.
 */
package com.jalvilia.wedeck.android.plan

data class PathPoint(
    val ident: String,
    val lat: Double,
    val lon: Double,
    val airwayName: String = "",
)
