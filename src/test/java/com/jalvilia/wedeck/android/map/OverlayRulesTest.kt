/*
 * Exercises the drawing and request rules of single map pieces outside Compose: OsmMapManager's
 * ownship trail and data block, AgentRadarOverlay's speed vector, the online bbox refresh,
 * SrpOverlay's projected idents and FlightPlanOverlay's hold direction. mapView builds a real
 * MapView at a given centre and zoom, and each test reads the result through record().
 */
package com.jalvilia.wedeck.android.map

import android.view.View.MeasureSpec
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import com.jalvilia.wedeck.android.plan.FlightPlanOverlay
import com.jalvilia.wedeck.android.plan.FlightPlanOverlay.PlanWaypoint
import com.jalvilia.wedeck.android.traffic.TestPeer
import com.jalvilia.wedeck.android.traffic.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OverlayRulesTest {
    private fun mapView(lat: Double, lon: Double, zoom: Double) = MapView(RuntimeEnvironment.getApplication()).apply {
        // Measuring and laying out first gives the view its 800 px size before the zoom and centre
        // are set.
        val spec = MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY)
        measure(spec, spec); layout(0, 0, 800, 800)
        controller.setZoom(zoom); controller.setCenter(GeoPoint(lat, lon))
    }

    @Test fun trailSkipsRepeatedFixesAndDataBlockShowsFlGsVs() {
        val mv = mapView(40.0, 116.5, 10.0)
        val mgr = OsmMapManager(mv)
        val own = mv.overlays.first { it.javaClass.simpleName == "OwnshipOverlay" }
        mgr.updateAircraft(0.0, 0.0, 90.0, false) // no position yet: ignored
        mgr.updateAircraft(40.0, 116.5, 90.0, false, 3000.0, 250.0, 500.0)
        mgr.updateAircraft(40.01, 116.52, 90.0, false, 3000.0, 250.0, 500.0)
        mgr.updateAircraft(40.01, 116.52, 90.0, false, 3000.0, 250.0, 500.0) // same spot: no new trail point
        val rec = own.record(mv)
        // Three fixes follow the ignored one, and the last repeats the second, which leaves two
        // trail points and so two circles.
        assertEquals(2, rec.circles)
        // FL30 is 3000 ft divided by 100, and the 500 climb shows after an up triangle.
        assertTrue(rec.texts.containsAll(listOf("N/A", "FL30", "250kt", "\u25B2500")))
        // A -700 rate shows as a down triangle with the magnitude, and the new position adds a
        // third circle.
        mgr.updateAircraft(40.02, 116.54, 90.0, false, 3000.0, 250.0, -700.0)
        assertEquals(3, own.record(mv).circles)
        assertTrue("\u25BC700" in own.record(mv).texts)
    }

    @Test fun agentSpeedVectorRunsAlongTheHeadingFromTheIcon() {
        // Tracks and data blocks are off, so the first line drawn is the speed vector.
        val ov = AgentRadarOverlay(1f, 1f).apply {
            showTracks = false; showDataBlocks = false
            updateAgent(AgentRadarOverlay.AgentData("a1", "CCA1", 40.0, 116.5, heading = 0.0, groundSpeed = 300.0))
        }
        // The centre is 0.05° north of the agent, which puts the icon below the middle of the
        // view.
        val v = ov.record(mapView(40.05, 116.5, 12.0)).lines.first()
        assertEquals("due north: straight up", v[0], v[2], 1f)
        // Canvas y grows downward, so an end above the start means north.
        assertTrue(v[3] < v[1])
    }

    @Test fun onlineLayersAreAskedAgainAfterAPanOfAFewKilometres() = TestPeer { req ->
        200 to if ("/auth/" in req) """{"session_token":"t","expires_in":3600}""" else "{}"
    }.use { peer ->
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val mv = mapView(40.3, 116.3, 10.0)
        val mgr = OsmMapManager(mv).apply { enableOnlineNav(OnlineNavProvider(scope).apply { baseUrl = peer.url; enabled = true }, scope) }
        fun queries() = peer.requests.count { "/nav/query" in it }
        mgr.triggerOnlineBbox()
        waitFor { queries() == 1 }
        mgr.triggerOnlineBbox() // the same view: no second request
        mv.controller.setCenter(GeoPoint(40.35, 116.3)) // about 5.5 km north, inside the same whole degrees
        mgr.triggerOnlineBbox()
        waitFor { queries() == 2 }
        // The 200 ms pause checks that no late third query follows.
        Thread.sleep(200)
        assertEquals(2, queries())
        scope.cancel()
    }

    /**
     * Draws an SrpOverlay over the route A-B-C-D at the given aircraft position and ground speed.
     * It keeps only the one-letter texts, which are the route idents it labels.
     */
    private fun srpIdents(acLat: Double, acLon: Double, gs: Double) = SrpOverlay(1f).apply {
        routePoints = listOf(SrpOverlay.RoutePoint(40.0, 116.0, "A"), SrpOverlay.RoutePoint(40.0, 117.0, "B"),
            SrpOverlay.RoutePoint(41.0, 117.0, "C"), SrpOverlay.RoutePoint(41.0, 118.0, "D"))
        aircraftLat = acLat; aircraftLon = acLon; aircraftGs = gs
    }.record(mapView(40.5, 117.0, 7.0)).texts.filter { it.length == 1 }

    @Test fun srpProjectsFromTheActiveLeg() {
        assertEquals(listOf("B", "C", "D"), srpIdents(40.0, 116.5, 300.0)) // on A-B
        assertEquals(listOf("C", "D"), srpIdents(40.0, 117.05, 300.0))     // past B: next leg
        assertEquals(listOf("D"), srpIdents(41.02, 117.5, 300.0))           // on C-D
        assertEquals(emptyList<String>(), srpIdents(40.0, 116.5, 5.0))      // too slow for an ETA
    }

    /** True when the racetrack's arrow sits on the right end of the upper leg (clockwise). */
    private fun holdClockwise(holdLat: Double, heading: Double): Boolean {
        val ov = FlightPlanOverlay(1f).apply {
            waypoints = listOf(PlanWaypoint(31.0, 121.8, "RW34L", "APP", "MAPt"),
                PlanWaypoint(holdLat, 121.8, "PUD", "APP", "HOLD", heading))
        }
        // Keeps lines that start right of and above the canvas' local origin, which is what the
        // doc comment calls the right end of the upper leg.
        return ov.record(mapView(31.0, 121.8, 10.0)).lines.any { it[0] > 0 && it[1] < 0 }
    }

    @Test fun holdTurnsRightWhenTheHoldLiesLeftOfItsHeading() {
        assertTrue(holdClockwise(31.2, 90.0))           // north of the runway, heading east
        assertEquals(false, holdClockwise(30.8, 90.0))  // south of it
        assertTrue(holdClockwise(30.8, 0.0))            // no heading: right turns
        // Reversing the heading from 090 to 270 must reverse the turn direction.
        assertNotEquals(holdClockwise(31.2, 270.0), holdClockwise(31.2, 90.0))
    }
}
