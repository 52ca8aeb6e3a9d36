package com.jalvilia.wedeck.android.plan

/** Represents a segment in the airway network graph. */
data class AirwaySegment(
    val fromIdent: String,
    val toIdent: String,
    val fromLat: Double,
    val fromLon: Double,
    val toLat: Double,
    val toLon: Double,
    val airwayName: String
)
