package com.jalvilia.wedeck.android.plan

import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// flight planning operation modes
enum class PlanMode { NORMAL, VFR, RTB, DIVERSION }

// Selected procedures for a flight plan
data class SelectedProcedures(
    val sid: String? = null,
    val transition: String? = null,
    val star: String? = null,
    val arrivalTransition: String? = null,
    val approach: String? = null,
)

// Pending regeneration: the generated fixes and the departure/destination types.
private data class PendingRegenerate(
    val generated: List<FixOption>,
    val depType: String?,
    val destType: String?,
)

// Waypoint at a position with optional name and cruising altitude
data class CurrentPositionWaypoint(
    val lat: Double,
    val lon: Double,
    val name: String = "",
    val cruisingAltFt: String = "",
)

private fun haversineNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    /**
     * This is the mean Earth radius in nautical miles, so the result is in nm.
     */
    val R = 3440.0647948164146
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2).pow(2)
    return 2 * R * atan2(sqrt(a), sqrt(1 - a))
}

private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLon = Math.toRadians(lon2 - lon1)
    val y = sin(dLon) * cos(Math.toRadians(lat2))
    val x = cos(Math.toRadians(lat1)) * sin(Math.toRadians(lat2)) -
            sin(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * cos(dLon)
    // atan2 returns -180..180, so adding 360 and taking % 360 maps the result into [0, 360). For
    // example, -90 becomes 270.
    return (Math.toDegrees(atan2(y, x)) + 360) % 360
}

/** Filter procedures by runway: "30R" matches only 30R, not 30L.
 * A procedure for a base runway (no L/R suffix, e.g. "30" or "30C") matches any filter with the same number.
 * A "/B" procedure matches any filter with the same number.
 * Procedures without a runway always match. */
private fun filterProceduresByRunway(
    procs: List<OnlineNavProvider.ProcedureData>,
    rwyFilter: String,
): List<String> {
    // An empty filter returns every name, including runway-less ones, without checking runways.
    if (rwyFilter.isEmpty()) return procs.map { it.name }.distinct()
    // Extract numeric base from filter: "30R" → "30", "13L" → "13"
    val filterBase = rwyFilter.takeWhile { it.isDigit() }
    val filterHasDir = rwyFilter.isNotEmpty() && (rwyFilter.last() == 'L' || rwyFilter.last() == 'R')
    val matched = mutableSetOf<String>()
    for (p in procs) {
        if (p.runway.isEmpty()) continue
        val procBase = p.runway.takeWhile { it.isDigit() }
        val procHasDir = p.runway.length > procBase.length && (p.runway.last() == 'L' || p.runway.last() == 'R')
        // The earlier isEmpty check guarantees last() is safe here. A "C" suffix is not treated as
        // L/R, so "30C" matches through the base-number rule.
        val isBidirectional = p.runway.last() == 'B'
        // "/B" procs match any filter with the same runway number
        val sameBidirectional = isBidirectional && procBase == filterBase
        val match =
            // Exact match
            p.runway == rwyFilter ||
                // Bidirectional /B: same number → always visible
                sameBidirectional ||
                // Base of proc without L/R: matches any filter at same number
                (!procHasDir && procBase == filterBase)
        if (match) matched.add(p.name)
    }
    // Procedures without runway → always visible
    for (p in procs) if (p.runway.isEmpty()) matched.add(p.name)
    // Filtering the original list keeps the input order of procedures, which the set would lose.
    // distinct() drops names listed under several runways.
    return procs.filter { it.name in matched }.map { it.name }.let { names -> names.distinct() }
}

/** Parse altitude string: "4000ft" → 4000, "10000" → 10000. */
private fun parseAlt(s: String): Int {
    val cleaned = s.replace("ft", "").replace("FT", "").trim()
    // Empty or non-numeric input such as "FL100" gives 0.
    return cleaned.toIntOrNull() ?: 0
}
