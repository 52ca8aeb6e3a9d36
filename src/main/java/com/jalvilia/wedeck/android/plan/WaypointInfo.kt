/*
 * Internal immutable value holding an ident with its latitude and longitude.
 */
package com.jalvilia.wedeck.android.plan

internal data class WaypointInfo(val ident: String, val lat: Double, val lon: Double)
