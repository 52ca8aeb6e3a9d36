/*
 * Runs planRouteAction end to end over the navdata database shipped with the app, and runs
 * filterProceduresByRunway on a hand-made list. The planning test passes raw field text, runway
 * names and procedure names. It gets the result back through two callbacks and a computing flag,
 * then checks the waypoint order, the waypoint types, the airways used and the distance totals.
 */
package com.jalvilia.wedeck.android.plan

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider.ProcedureData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FlightPlanTabTest {

    /** The 规划航路 button's offline path, over the shipped navdata database. */
    @Test
    fun plansZbaaToZspdOverAirwaysWithSidStarAndApproach() {
        val nav = NavdataProvider(NavdataProvider.ensureDatabase(RuntimeEnvironment.getApplication())).apply { open() }
        var shown: PlanResultUi? = null
        var handedOn: PlanResultUi? = null
        val computing = mutableStateOf(false)
        // The airport fields carry stray spaces and lower case, yet the result is expected to
        // start at ZBAA and end at ZSPD.
        planRouteAction(TextFieldValue(" zbaa"), TextFieldValue("ZSPD "), null, "18R", "VYK1D", "34L", "SASAN1A", "I34L",
            nav, { shown = it }, { handedOn = it }, computing, mutableStateOf(""), mutableStateOf(false))

        // Both callbacks must get the same result, and computing must already be false when the
        // call returns.
        val plan = handedOn!!
        assertEquals(plan, shown)
        assertFalse(computing.value)
        val wps = plan.waypoints
        // Collapses repeats that sit next to each other: A, A, B, A becomes A, B, A. A fix or type
        // repeated where two segments join then doesn't matter, while order still does.
        fun <T> List<T>.runs() = fold(listOf<T>()) { acc, x -> if (acc.lastOrNull() == x) acc else acc + x }
        assertEquals(listOf("ZBAA", "BA611", "BA612", "DX", "VYK", "ELKUR", "DOGAR", "TONIL", "JIG", "ANDIS", "LAMEN",
            "PIKAS", "IDKAN", "NJL", "AVDIP", "SASAN", "DUMET", "PD401", "PD402", "PD403", "RW34L", "PUD", "ZSPD"),
            wps.map { it.ident }.runs())
        assertEquals(listOf(WpType.ORIGIN, WpType.SID, WpType.ENROUTE, WpType.STAR, WpType.APPROACH, WpType.DESTINATION),
            wps.map { it.type }.runs())
        // Enroute fixes carry the airway they were reached by: the HIGH A593, then W142 (not the longer LOW W40).
        assertEquals(listOf("A593", "W142"), wps.filter { it.type == WpType.ENROUTE && it.airway.isNotEmpty() }.map { it.airway }.runs())
        assertEquals(40.0888, wps.first().lat, 1e-9) // runway 18R threshold
        assertEquals(343.0, wps.single { it.fixRole == "HOLD" }.heading, 0.0)
        // The per-leg distances must add up to the total, and the last cumulative distance must
        // equal it too.
        assertEquals(plan.totalDistanceNm, wps.sumOf { it.distFromPrev }, 1e-6)
        assertEquals(plan.totalDistanceNm, wps.last().cumDist, 1e-9)
        // ELKUR lies about 25 nm from VYK on a course of about 158°.
        val elkur = wps.single { it.ident == "ELKUR" }
        assertEquals(24.8, elkur.distFromPrev, 0.5)
        assertEquals(157.5, elkur.bearing, 1.0)
    }

    @Test
    fun filterProceduresByRunwayMatchesExactBothAndNoSuffix() {
        // For 07L the expected names are those filed for 07B, 07L, the bare 07 and no runway. C,
        // filed only for 07R, is left out. B is filed twice but is listed once, in list order. For
        // 25L only F and the runway-less E remain.
        val procs = listOf(ProcedureData("A", "SID", "07B"), ProcedureData("B", "SID", "07L"), ProcedureData("C", "SID", "07R"),
            ProcedureData("D", "SID", "07"), ProcedureData("E", "SID", ""), ProcedureData("F", "SID", "25L"),
            ProcedureData("B", "SID", "07R"))
        assertEquals(listOf("A", "B", "D", "E"), filterProceduresByRunway(procs, "07L"))
        assertEquals(listOf("A", "B", "C", "D", "E"), filterProceduresByRunway(procs, "07R"))
        assertEquals(listOf("E", "F"), filterProceduresByRunway(procs, "25L"))
        assertEquals(listOf("A", "B", "C", "D", "E", "F"), filterProceduresByRunway(procs, ""))
    }
}
