/*
 * Checks how AirwayPathfinder picks a route. With no segments, or with no link between the two
 * ends, it falls back to a direct two-point route. When two airways join the same ends, it takes
 * the one with the smaller great-circle length. Distances are checked against haversineNm itself,
 * so the tests follow whatever formula it uses.
 */
package com.jalvilia.wedeck.android.plan

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AirwayPathfinderTest {
    /**
     * Builds a segment from a shorter argument order. Both longitudes default to 117.0, so only
     * latitude differs unless a test moves a fix east.
     */
    private fun seg(a: String, aLat: Double, b: String, bLat: Double, aw: String, aLon: Double = 117.0, bLon: Double = 117.0) =
        AirwaySegment(a, b, aLat, aLon, bLat, bLon, aw)

    @Test
    fun noGraphGivesDirectRoute() {
        val r = AirwayPathfinder().findPath("AAA", 40.0, 117.0, "BBB", 39.0, 117.0)
        assertEquals(listOf("AAA", "BBB"), r.points.map { it.ident })
        assertEquals(AirwayPathfinder.haversineNm(40.0, 117.0, 39.0, 117.0), r.distanceNm, 1e-9)
    }

    @Test
    fun noPathGivesDirectRoute() {
        val pf = AirwayPathfinder()
        pf.setSegments(listOf(seg("A", 40.0, "B", 39.5, "X1"), seg("C", 38.0, "D", 37.5, "X2")))
        assertEquals(listOf("A", "D"), pf.findPath("A", 40.0, 117.0, "D", 37.5, 117.0).points.map { it.ident })
    }

    @Test
    fun takesTheShorterOfTwoAirways() {
        val pf = AirwayPathfinder()
        // LONG turns at 118.5° east and SHORT at 117.1°. Both have two legs, so only the detour
        // makes LONG longer.
        pf.setSegments(listOf(
            seg("A", 40.0, "W", 39.0, "LONG", bLon = 118.5), seg("W", 39.0, "D", 38.0, "LONG", aLon = 118.5),
            seg("A", 40.0, "S", 39.0, "SHORT", bLon = 117.1), seg("S", 39.0, "D", 38.0, "SHORT", aLon = 117.1)))
        val r = pf.findPath("A", 40.0, 117.0, "D", 38.0, 117.0)
        // The origin appears twice, and the first two points carry no airway name. Only the fixes
        // reached along SHORT are tagged with it.
        assertEquals(listOf("A", "A", "S", "D"), r.points.map { it.ident })
        assertEquals(listOf("", "", "SHORT", "SHORT"), r.points.map { it.airwayName })
        assertEquals(r.points.zipWithNext { p, q -> AirwayPathfinder.haversineNm(p.lat, p.lon, q.lat, q.lon) }.sum(), r.distanceNm, 1e-9)
    }
}
