package com.jalvilia.wedeck.android.plan

/**
 * File-private, so other files can neither see nor construct it.
 */
private data class WaypointInfo(val ident: String, val lat: Double, val lon: Double)
