/*
 * Runs NavdataProvider against its bundled database. It checks runway matching for procedures, the
 * order and coordinate filling of resolved procedure legs, and the half-radius rule for nearby
 * waypoints. The expected lists depend on that database's contents.
 */
package com.jalvilia.wedeck.android.navdata

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NavdataProviderTest {
    /**
     * ensureDatabase provides the database, and open() must run before any query.
     */
    private val nav = NavdataProvider(NavdataProvider.ensureDatabase(RuntimeEnvironment.getApplication())).apply { open() }
    /**
     * Returns only procedure names, in the provider's order.
     */
    private fun names(icao: String, type: String, rwy: String) = nav.queryProcedures(icao, type, rwy).map { it.name }

    @Test
    fun queryProceduresMatchesRunways() {
        assertEquals(listOf("VYK1E", "YQG1D"), names("ZBAA", "SID", "36L")) // "36B" both sides, "36" no suffix
        assertEquals(listOf("VYK1D"), names("ZBAA", "SID", "18R"))
        // An empty runway returns every SID of the airport.
        assertEquals(listOf("ELK1F", "VYK1D", "VYK1E", "YQG1D"), names("ZBAA", "SID", ""))
        // Approaches without a runway column match by the runway in their name; a name without one always shows.
        assertEquals(listOf("I34L", "VOR-A"), names("ZSPD", "APPCH", "34L"))
        assertEquals(listOf("R16R", "VOR-A"), names("ZSPD", "APPCH", "16R"))
    }

    @Test
    fun resolveProcedureLegsOrdersCommonAndRunwayLegs() {
        fun legs(icao: String, name: String, type: String, rwy: String) =
            nav.queryAirportDetail(icao)!!.let { nav.resolveProcedureLegs(icao, name, type, rwy, it.lat, it.lon) }
        // SID: runway legs first, then the common ones; 0,0 fixes are filled from waypoints / NDB / VOR.
        val sid = legs("ZBAA", "VYK1D", "SID", "18R")
        assertEquals(listOf("BA611", "BA612", "DX", "VYK"), sid.map { it.fixIdent })
        // drop(1) skips BA611, whose latitude is not checked.
        assertEquals(listOf(39.80, 39.62, 39.438), sid.drop(1).map { it.lat })
        assertEquals(listOf("BA621", "BA622", "DX", "VYK"), legs("ZBAA", "VYK1D", "SID", "18L").map { it.fixIdent })
        assertEquals(listOf("BA631", "PEK", "VYK"), legs("ZBAA", "VYK1E", "SID", "36L").map { it.fixIdent }) // "36B" legs
        // STAR: common legs first, then the runway's; without a runway only the common ones.
        assertEquals(listOf("SASAN", "DUMET", "PD401"), legs("ZSPD", "SASAN1A", "STAR", "34L").map { it.fixIdent })
        assertEquals(listOf("SASAN", "DUMET"), legs("ZSPD", "SASAN1A", "STAR", "").map { it.fixIdent })
        val app = legs("ZSPD", "I34L", "APPCH", "34L")
        assertEquals(listOf("IAF", "FAF", "MAPt", "HOLD"), app.map { it.fixRole })
        assertEquals(31.15, app.last().lat, 0.0) // PUD VOR
        // A 0,0 fix is looked up within 5° of the previous fix: SASAN is out of reach from Beijing and is left out.
        assertEquals(listOf("DUMET", "PD401"), nav.resolveProcedureLegs("ZSPD", "SASAN1A", "STAR", "34L", 40.08, 116.58).map { it.fixIdent })
    }

    @Test
    fun nearestSearchUsesHalfRadiusForWaypoints() {
        // BA631 (4.9 nm) is inside half of 10 nm, BA641 (5.05 nm) is not; the NDB CD (6.6 nm) is inside the full radius.
        val r = nav.nearestSearch(40.0801, 116.5846, radiusNm = 10.0)
        assertEquals(listOf("ZBAA", "IBJ", "PEK", "BA631", "CD"), r.map { it.ident })
        // The type list also pins the order in which the provider returns results.
        assertEquals(listOf("AIRPORT", "ILS", "VOR", "WAYPOINT", "NDB"), r.map { it.type })
    }
}
