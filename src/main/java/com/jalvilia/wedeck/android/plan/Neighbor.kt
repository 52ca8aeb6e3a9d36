package com.jalvilia.wedeck.android.plan

/**
 * File-private, so only code in this same file can create or read it.
 */
private data class Neighbor(
    val key: String,
    val ident: String,
    val lat: Double,
    val lon: Double,
    val airwayName: String,
)
