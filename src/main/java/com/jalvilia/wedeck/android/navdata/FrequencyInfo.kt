/*
 * Describes one radio frequency by its type, numeric value and display name.
 */
package com.jalvilia.wedeck.android.navdata

data class FrequencyInfo(
    val type: String,
    val frequency: Double,
    val name: String
)
