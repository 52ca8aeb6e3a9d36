/*
 * Drives the whole MapTab composable under Robolectric and inspects the osmdroid MapView it
 * creates. showMap resets the shared layer and base-map state, seeds the map position and nav
 * preferences, builds a SimulatorConnection and a local NavdataProvider, composes MapTab and finds
 * the MapView in the window's views. Each test then changes the plan or agent state, feeds a fake
 * simulator or traffic server, touches the map or flips layer switches. It reads back what each
 * overlay draws through record(). showMap must run before anything that reads conn or the map.
 */
package com.jalvilia.wedeck.android.map

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.jalvilia.wedeck.android.ConnectionSettings
import com.jalvilia.wedeck.android.MapTab
import com.jalvilia.wedeck.android.savedLayerState
import com.jalvilia.wedeck.android.SimulatorConnection
import com.jalvilia.wedeck.android.navdata.NavdataOverlay
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.plan.FlightPlanOverlay
import com.jalvilia.wedeck.android.plan.FlightWaypoint
import com.jalvilia.wedeck.android.plan.PlanResultUi
import com.jalvilia.wedeck.android.plan.WpType
import com.jalvilia.wedeck.android.traffic.TestPeer
import com.jalvilia.wedeck.shared.bridge.BridgeServer
import com.jalvilia.wedeck.shared.xplane.XPlanePeer
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTabTest {
    /**
     * The compose rule is wrapped by chain rather than annotated, so the activity registration
     * below runs before this rule starts ComponentActivity.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()
    // The bare ComponentActivity that hosts MapTab here is not in the app's manifest: register it first.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(rule)
    /**
     * Only valid once the compose rule has launched the activity, that is inside a test body.
     */
    private val ctx get() = rule.activity
    /**
     * Held in Compose state so a test can swap the plan and MapTab recomposes; it has six
     * waypoints, one of each type, with a FAF role on the approach fix.
     */
    private val plan = mutableStateOf(PlanResultUi("ZBAA", "ZSPD", listOf(
        FlightWaypoint("ZBAA", WpType.ORIGIN, 40.0801, 116.5846),
        FlightWaypoint("VYK", WpType.SID, 39.4, 116.9),
        FlightWaypoint("DUGEB", WpType.ENROUTE, 36.0, 118.0),
        FlightWaypoint("SASAN", WpType.STAR, 32.0, 121.0),
        FlightWaypoint("PD401", WpType.APPROACH, 31.3, 121.8, fixRole = "FAF"),
        FlightWaypoint("ZSPD", WpType.DESTINATION, 31.1434, 121.8052)), 640.0))

    /**
     * One remote aircraft, a1 flying as CCA123, just north-east of the saved centre, so it is on
     * screen at zoom 11.
     */
    private val agents = mutableStateOf(mapOf("a1" to BridgeServer.RemoteAircraft("a1", "CCA123", 40.1, 116.6, 9000.0, 180.0, 250.0, 0.0)))

    /** The map tab as WeDeckAppTabContent shows it, centred on Beijing Capital (the saved map position). */
    private lateinit var conn: SimulatorConnection

    /**
     * Preferences are written with commit, so they are on disk before MapTab reads them;
     * use_online_nav false keeps navdata on the local database.
     */
    private fun showMap(): MapView {
        savedLayerState = LayerState(); currentMapType = MapTileType.Dark // kept across tabs, so across tests too
        ctx.getSharedPreferences("wedeck_layers", 0).edit()
            .putFloat("map_zoom", 11f).putFloat("map_lat", 40.08f).putFloat("map_lon", 116.58f).commit()
        ctx.getSharedPreferences("wedeck_nav", 0).edit().putBoolean("use_online_nav", false).commit()
        conn = SimulatorConnection(ctx)
        // ensureDatabase supplies the local navdata database, and open() must run before MapTab
        // queries it.
        val nav = NavdataProvider(NavdataProvider.ensureDatabase(ctx)).apply { open() }
        rule.setContent {
            // Only plan and agents are read from Compose state here, so only they can change after
            // composition; the aircraft info is a fresh default.
            MapTab(ctx, conn.isConnected, SimulatorConnection.AircraftInfo(), plan.value, nav, agents.value, conn,
                conn.onlineNav, conn.useOnlineNavFlow)
        }
        rule.waitForIdle()
        // The double bang makes a missing MapView fail the test at once; findMapView walks the
        // decor view depth-first.
        return ctx.window.decorView.findMapView()!!
    }

    /**
     * Sends one finger down and up at a geographic point, holding it for holdMs on the main looper
     * clock. The 50 ms hold in the airport test reads as a tap and the 1000 ms hold as a long
     * press.
     */
    private fun MapView.touch(lat: Double, lon: Double, holdMs: Long) {
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) // a frame, as the screen would draw it
        val p = projection.toPixels(GeoPoint(lat, lon), null) // dark base map: no GCJ-02 shift
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        // The extra 500 ms idle lets delayed work after the release run before the UI is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.waitForIdle()
    }

    @Test fun drawsDatabaseAirportsPlanAndAgents() {
        val mv = showMap()
        // record() draws the overlay into a RecCanvas, so these checks read the labels actually
        // drawn, not the overlay's data.
        assertTrue("ZBAA" in mv.overlay<NavdataOverlay>()!!.record(mv).texts)
        assertTrue("CCA123" in mv.overlay<AgentRadarOverlay>()!!.record(mv).texts)
        // Emptying the state must also remove the CCA123 block, so the radar follows removals as
        // well as additions.
        agents.value = emptyMap()
        rule.waitForIdle()
        assertTrue(mv.overlay<AgentRadarOverlay>()!!.record(mv).texts.isEmpty())
        assertEquals(listOf("ORIG", "SID", "ENR", "STAR", "APP", "DEST"), mv.overlay<FlightPlanOverlay>()!!.waypoints.map { it.type })
        assertEquals("FAF", mv.overlay<FlightPlanOverlay>()!!.waypoints[4].fixRole)
        // A plan with no waypoints removes the flight plan overlay entirely; it does not leave an
        // empty one.
        plan.value = PlanResultUi("", "", emptyList(), 0.0)
        rule.waitForIdle()
        assertNull(mv.overlay<FlightPlanOverlay>())
    }

    /**
     * Polls cond for up to 6 s, draining the main looper and Compose between 20 ms sleeps, because
     * simulator and traffic data arrive from network threads. It fails with what when time runs
     * out.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 6000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * XPlanePeer is a local fake simulator; use closes it even when an assertion fails.
     */
    @Test fun simulatorDataMovesTheOwnAircraftAndGrowsItsTrail() = XPlanePeer().use { peer ->
        val mv = showMap()
        val p = "sim/flightmodel/position/"
        peer.values += mapOf("${p}latitude" to 40.0f, "${p}longitude" to 116.5f, "${p}true_psi" to 90f)
        conn.connect(ConnectionSettings("XPlane", "127.0.0.1", peer.port))
        // Gives the Marker position as a list, or null while no Marker overlay exists yet.
        fun marker() = mv.overlay<Marker>()?.position?.let { listOf(it.latitude, it.longitude) }
        // The dark base map has no GCJ-02 tiles, so the marker sits at the WGS-84 position
        waitFor("marker") { marker() == listOf(40.0f.toDouble(), 116.5f.toDouble()) }
        // OwnshipOverlay is found by its class name, and circles counts the trail dots it draws.
        fun trail() = mv.overlays.first { it.javaClass.simpleName == "OwnshipOverlay" }.record(mv).circles
        // 0 while the trail holds one fix (drawn from two on); more when the peer, which answers each
        // subscription as it comes, already gave a fix with only the latitude filled in
        val before = trail()
        peer.values["${p}longitude"] = 116.6f
        conn.setDref("sim/cockpit/autopilot/heading_mag", 90f) // any packet makes the peer answer
        waitFor("moved") { marker() == listOf(40.0f.toDouble(), 116.6f.toDouble()) }
        // Worked: with before at 0 the moved trail must draw 2 circles; with before at 2 it must
        // draw 3, one more than before.
        assertEquals(maxOf(before, 1) + 1, trail())
        conn.disconnect()
    }

    @Test fun airportTapShowsDetailAndLongPressListsNearest() {
        val mv = showMap()
        mv.controller.setZoom(15.0) // close in, where a GCJ-02 shift would put ZBAA outside the 40 px tap radius
        mv.touch(40.0801, 116.5846, 50)
        rule.onNodeWithText("ZBAA BEIJING CAPITAL").assertExists()
        rule.onNodeWithText("RWY 36L", substring = true).assertExists()
        mv.controller.setZoom(11.0)
        // At zoom 11, a one-second press at 40.0,116.5 must list nearby facilities with ZBAA among
        // them, and add a line and a marker.
        mv.touch(40.0, 116.5, 1000)
        rule.onNodeWithText("最近", substring = true).assertExists()
        rule.onNodeWithText("ZBAA  AIRPORT", substring = true).assertExists()
        assertTrue(mv.overlays.any { it is Polyline })
        val srp = mv.overlay<Marker>()!!.position // unshifted too: where the finger was
        assertEquals(40.0, srp.latitude, 0.001)
        assertEquals(116.5, srp.longitude, 0.001)
    }

    // The sheet is its own window, where Robolectric injects no touches: click through the semantics action.
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Finds the toggleable node whose vertical position is closest to the label's, so a row's
     * switch is found without a test tag; on a tie, minBy keeps the first.
     */
    private fun switch(label: String) {  // the switch on the label's row
        val y = rule.onNodeWithText(label).fetchSemanticsNode().positionInRoot.y
        val id = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.positionInRoot.y - y) }.id
        rule.onNode(SemanticsMatcher("switch of $label") { it.id == id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The sheet's tabs are reached by click and its switches by switch. The overlays are read only
     * after 完成 closes the sheet and Compose goes idle.
     */
    @Test fun layerAndBaseMapSwitchesReachTheOverlays() {
        val mv = showMap()
        rule.onNodeWithText("图层").performClick()
        switch("航路点 (WPT)")
        click("雷达")
        switch("航迹")
        click("完成")
        rule.waitForIdle()
        assertFalse(mv.overlay<NavdataOverlay>()!!.showWaypoints)
        assertFalse(mv.overlay<AgentRadarOverlay>()!!.showTracks)
        rule.onNodeWithText("底图: 深色").performClick()
        rule.onNodeWithText("浅色").performClick()
        rule.waitForIdle()
        // A single drawColor call with the light colour shows that the fill overlay now paints the
        // light background.
        assertEquals(listOf(Color.rgb(235, 240, 248)), mv.overlay<ColorFillOverlay>()!!.record(mv).colors)
        assertFalse(mv.overlay<NavdataOverlay>()!!.isDark)
    }

    /**
     * The fake server answers /airline_list with one network pilot near ZBAA and every other
     * request with one ADS-B state vector. Both feed URLs point at it before showMap, so MapTab
     * picks them up.
     */
    @Test fun trafficSwitchesStartFeedsThatReachTheMap() = TestPeer { req ->
        if ("/airline_list" in req) 200 to """[{"Callsign":"CCA1501","LAT":"40.07","LNG":"116.59"}]"""
        else 200 to """{"states":[["780abc","CES2101 ","China",0,0,116.7,40.2,3000.0,false,120.0,90.0,0.0,null,null,"1234"]]}"""
    }.use { peer ->
        ctx.getSharedPreferences("wedeck_nav", 0).edit().putString("flightmap_url", peer.url).putString("adsb_url", peer.url).commit()
        val mv = showMap()
        // Opens the sheet on the 飞机 tab and flips both feed switches, so the first call turns the
        // feeds on and the second turns them off.
        fun toggleTraffic() {
            rule.onNodeWithText("图层").performClick()
            click("飞机")
            switch("联飞机组 (ChinaFlier)")
            switch("ADS-B 真实航班")
            click("完成")
        }
        toggleTraffic()
        waitFor("traffic") { mv.overlay<NetworkPilotOverlay>() != null && mv.overlay<AdsbOverlay>() != null }
        assertTrue("CCA1501" in mv.overlay<NetworkPilotOverlay>()!!.record(mv).texts)
        // The callsign in the state vector has a trailing space, and the exact match means the
        // overlay shows it trimmed.
        assertTrue("CES2101" in mv.overlay<AdsbOverlay>()!!.record(mv).texts)
        // The ADS-B request asks for the box in view.
        val q = peer.requests.first { "/api/states/all" in it }.substringAfter('?').substringBefore(' ').substringBefore('|')
            .split('&').associate { it.substringBefore('=') to it.substringAfter('=').toDouble() }
        // The saved centre 40.08,116.58 must lie strictly inside the requested box.
        assertTrue(q.toString(), q["lamin"]!! < 40.08 && 40.08 < q["lamax"]!! && q["lomin"]!! < 116.58 && 116.58 < q["lomax"]!!)
        toggleTraffic()
        rule.waitForIdle()
        // Turning the switches off removes both overlays rather than hiding them.
        assertNull(mv.overlay<NetworkPilotOverlay>())
        assertNull(mv.overlay<AdsbOverlay>())
    }
}
