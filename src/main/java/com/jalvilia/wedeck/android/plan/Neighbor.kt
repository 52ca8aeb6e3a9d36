/*
 * Immutable value pairing an identified, keyed coordinate point with an airway name.
 */
package com.jalvilia.wedeck.android.plan

internal data class Neighbor(
    val key: String,
    val ident: String,
    val lat: Double,
    val lon: Double,
    val airwayName: String,
)
