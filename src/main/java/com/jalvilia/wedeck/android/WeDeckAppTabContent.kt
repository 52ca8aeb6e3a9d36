/*
 * Shows one of five tab screens based on the selected tab index, giving each screen a snapshot of
 * the shared state it needs. The class only holds Compose state holders that are created and owned
 * by its caller. Content reads their values during composition, so any change to a read state
 * recomposes the screen with fresh values. The flight plan and settings tabs also get callbacks
 * that write back into those same holders. Origin and destination text edits are also persisted to
 * SharedPreferences, and the connect callback saves the settings before connecting with them.
 */
package com.jalvilia.wedeck.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jalvilia.wedeck.android.instruments.InstrumentsTab
import com.jalvilia.wedeck.android.plan.PlanResultUi
import com.jalvilia.wedeck.android.update.UpdateManager

/**
 * WeDeckAppTabContent - 選択中のタブに応じた画面を表示する
 */
class WeDeckAppTabContent(
    private val context: android.content.Context,
    private val isConnected: Boolean,
    private val connection: SimulatorConnection,
    private val onPlanChanged: (PlanResultUi?) -> Unit,
    private val planOriginTextState: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    private val planPrefs: android.content.SharedPreferences,
    private val planDestTextState: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    private val selectedOriginRwyState: MutableState<String>,
    private val selectedDestRwyState: MutableState<String>,
    private val selectedSidState: MutableState<String>,
    private val selectedStarState: MutableState<String>,
    private val selectedAppchState: MutableState<String>,
    private val updateManager: UpdateManager,
    private val selectedTabState: androidx.compose.runtime.MutableIntState,
    private val aircraftInfoState: State<SimulatorConnection.AircraftInfo>,
    private val flightPlanState: MutableState<PlanResultUi>,
    private val navProviderState: MutableState<com.jalvilia.wedeck.android.navdata.NavdataProvider>,
    private val agentAircraftMapState: State<Map<String, com.jalvilia.wedeck.shared.bridge.BridgeServer.RemoteAircraft>>,
    private val planResultState: MutableState<PlanResultUi?>,
    private val originRunwaysState: MutableState<List<Pair<String, String>>>,
    private val destRunwaysState: MutableState<List<Pair<String, String>>>,
    private val sidNamesState: MutableState<List<String>>,
    private val starNamesState: MutableState<List<String>>,
    private val appchNamesState: MutableState<List<String>>,
    private val aircraftRawDataState: State<com.jalvilia.wedeck.shared.xplane.XPlaneAircraftData>,
    private val settingsState: MutableState<ConnectionSettings>,
    private val connStatusState: State<SimulatorConnection.Status>
) {
    // Must be called from composition; reading selectedTabState.intValue here means a tab switch
    // recomposes this function and swaps the whole screen.
    @Composable
    fun Content() {
        // An index outside 0 to 4 matches no branch, so nothing is drawn.
        when (selectedTabState.intValue) {
            // The map gets the current aircraft, plan, nav provider and remote agent aircraft map,
            // plus the connection and its online nav sources.
            0 -> MapTab(
                context = context,
                isConnected = isConnected,
                aircraft = aircraftInfoState.value,
                plan = flightPlanState.value,
                nav = navProviderState.value,
                agents = agentAircraftMapState.value,
                conn = connection,
                onlineNav = connection.onlineNav,
                useOnlineNavFlow = connection.useOnlineNavFlow
            )
            // Each callback is wrapped in remember so the same lambda instance survives
            // recomposition. Keyed ones are rebuilt if the state holder object changes, while
            // unkeyed ones keep the lambda from the first composition of this branch. Leaving this
            // tab drops these remembered lambdas, and they are rebuilt when the tab is shown
            // again.
            1 -> com.jalvilia.wedeck.android.plan.FlightPlanTab(
                provider = navProviderState.value,
                onlineNav = connection.onlineNav,
                originText = planOriginTextState.value,
                destText = planDestTextState.value,
                selectedOriginRwy = selectedOriginRwyState.value,
                selectedDestRwy = selectedDestRwyState.value,
                selectedSid = selectedSidState.value,
                selectedStar = selectedStarState.value,
                selectedAppch = selectedAppchState.value,
                planResult = planResultState.value,
                originRunways = originRunwaysState.value,
                destRunways = destRunwaysState.value,
                sidNames = sidNamesState.value,
                starNames = starNamesState.value,
                appchNames = appchNamesState.value,
                onOriginTextChange = remember(planOriginTextState, planPrefs) { { v ->
                    planOriginTextState.value = v
                    // Runs on every edit, storing only the text (not selection or composition)
                    // under "last_origin" with apply(), which writes asynchronously and does not
                    // block the UI.
                    planPrefs.edit().putString("last_origin", v.text).apply()
                } },
                onDestTextChange = remember(planDestTextState, planPrefs) { { v ->
                    planDestTextState.value = v
                    // Same as the origin handler, but stored under "last_dest".
                    planPrefs.edit().putString("last_dest", v.text).apply()
                } },
                onOriginRwyChange = remember(selectedOriginRwyState) { { v -> selectedOriginRwyState.value = v } },
                onDestRwyChange = remember(selectedDestRwyState) { { v -> selectedDestRwyState.value = v } },
                onSidChange = remember(selectedSidState) { { v -> selectedSidState.value = v } },
                onStarChange = remember(selectedStarState) { { v -> selectedStarState.value = v } },
                onAppchChange = remember(selectedAppchState) { { v -> selectedAppchState.value = v } },
                onPlanResultChange = remember { { v -> planResultState.value = v } },
                onOriginRunwaysChange = remember { { v -> originRunwaysState.value = v } },
                onDestRunwaysChange = remember { { v -> destRunwaysState.value = v } },
                onSidNamesChange = remember { { v -> sidNamesState.value = v } },
                onStarNamesChange = remember { { v -> starNamesState.value = v } },
                onAppchNamesChange = remember { { v -> appchNamesState.value = v } },
                onPlanComputed = onPlanChanged
            )
            // Instruments need only the connection flag and the raw aircraft data, not the nav or
            // plan state.
            2 -> InstrumentsTab(
                isConnected = isConnected,
                aircraftData = aircraftRawDataState.value
            )
            // Receives the same nav provider, plan and aircraft snapshots as the map tab, so both
            // show consistent data.
            3 -> com.jalvilia.wedeck.android.control.ControlTab(
                context = context,
                isConnected = isConnected,
                conn = connection,
                nav = navProviderState.value,
                plan = flightPlanState.value,
                aircraft = aircraftInfoState.value,
                onlineNav = connection.onlineNav
            )
            // onSettingsChange replaces the whole ConnectionSettings value rather than patching
            // fields.
            4 -> SettingsTab(
                context = context,
                settings = settingsState.value,
                connStatus = connStatusState.value,
                conn = connection,
                updateManager = updateManager,
                onSettingsChange = remember { { v -> settingsState.value = v } },
                onConnect = remember(context, connection) { {
                    // settingsState.value is read when the callback runs, not when it is
                    // remembered, so the latest edits are used even though the lambda is keyed
                    // only on context and connection.
                    SimulatorConnection.saveConnection(context, settingsState.value)
                    // Connects with the same settings value that was just saved, so the stored and
                    // active settings match.
                    connection.connect(settingsState.value)
                } },
                onDisconnect = remember(connection) { { connection.disconnect() } }
            )
        }
    }
}
