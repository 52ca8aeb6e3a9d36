/*
 * Describes one runway by name, dimensions, heading and surface type.
 */
package com.jalvilia.wedeck.android.navdata

data class RunwayInfo(
    val name: String,
    val lengthFt: Int,
    val widthFt: Int,
    val heading: Double,
    val surface: String
)
