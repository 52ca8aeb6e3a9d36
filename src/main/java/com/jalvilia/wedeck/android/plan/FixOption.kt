package com.jalvilia.wedeck.android.plan

/** A fix offered when a plan is regenerated (see PendingRegenerate). */
data class FixOption(val ident: String, val lat: Double, val lon: Double)
