/*
 * Holds one snapshot of aircraft state in val fields, each defaulting to zero, false or a
 * zero-filled array, so a snapshot can be built by naming only the values that are known.
 */
package com.jalvilia.wedeck.shared.xplane

/**
 * Generated equals and hashCode compare the FloatArray fields by reference, so two snapshots with
 * the same tank values are equal only if they share the same arrays; each default array is a new
 * nine-entry array made per construction.
 */
data class XPlaneAircraftData(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val alt: Double = 0.0,
    val altIndicated: Double = 0.0,
    val headingMag: Double = 0.0,
    val headingTrue: Double = 0.0,
    val pitch: Double = 0.0,
    val bank: Double = 0.0,
    val ias: Double = 0.0,
    val tas: Double = 0.0,
    val groundSpeed: Double = 0.0,
    val verticalSpeed: Double = 0.0,
    val onGround: Boolean = false,
    val gearDown: Boolean = false,
    val flapsPosition: Int = 0,
    val mach: Double = 0.0,
    val totalFuelKgs: Double = 0.0,
    val engineCount: Int = 0,
    val throttle0: Double = 0.0,
    val throttle1: Double = 0.0,
    val n1Engine0: Double = 0.0,
    val n1Engine1: Double = 0.0,
    val apMode: Int = 0,
    val apHeading: Double = 0.0,
    val apAltitude: Double = 0.0,
    val apSpeed: Double = 0.0,
    val apVs: Double = 0.0,
    val com1Freq: Double = 0.0,
    val nav1Freq: Double = 0.0,
    val xpdrCode: Int = 0,
    val gForce: Double = 0.0,
    val ambientTemp: Double = 0.0,
    val windDir: Double = 0.0,
    val windSpeed: Double = 0.0,
    val baroPressure: Double = 0.0,
    val fuelTotalCapacityLbs: Double = 0.0,
    /** Tank weight ratios, one entry per tank. */
    val tankRatios: FloatArray = FloatArray(9),
    /** Bitmask over the entries of tankRatios. */
    val tankRatioMask: Int = 0,
    /** Fuel level, one entry per tank. */
    val fuelLevels: FloatArray = FloatArray(9),
)
