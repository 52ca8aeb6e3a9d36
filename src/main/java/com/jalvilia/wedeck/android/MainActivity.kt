/*
 * Builds the activity's object graph once in onCreate and hands it to Compose: a simulator
 * connection, an update manager, a navdata database path and the plan preferences. Inside
 * setContent, remembered state holders are created and passed to WeDeckAppTabContent, which
 * renders the tab content. The bottom NavigationBar shares the same selectedTab state, so the bar
 * and the content stay in step. Connection flows (status, aircraft info, raw data, bridge
 * aircraft) are collected as Compose state, so the tab content recomposes whenever the connection
 * emits.
 */
package com.jalvilia.wedeck.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.plan.PlanResultUi
import com.jalvilia.wedeck.android.update.UpdateManager

/** 入口：创建连接、更新管理器与导航数据库，显示五个标签页。 */
class MainActivity : ComponentActivity() {

    /**
     * Both are lateinit because they need applicationContext, which is only usable from onCreate
     * on; they must be assigned before setContent reads them.
     */
    private lateinit var connection: SimulatorConnection
    private lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connection = SimulatorConnection(applicationContext)
        updateManager = UpdateManager(applicationContext)
        // Runs before any composition, so the path already exists when the remembered
        // NavdataProvider below is opened with it.
        val dbPath = NavdataProvider.ensureDatabase(applicationContext)
        val planPrefs = getSharedPreferences("wedeck_plan", MODE_PRIVATE)
        // Empty placeholder plan; onPlanChanged maps a null plan to it, so flightPlan never holds
        // null.
        val noPlan = PlanResultUi("", "", emptyList(), 0.0)
        setContent {
            val selectedTab = remember { mutableIntStateOf(0) }
            val flightPlan = remember { mutableStateOf(noPlan) }
            val status = connection.status.collectAsState()
            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on the lifecycle owner: each ON_RESUME calls connection.onForeground(). The
            // returned disposable is what runs when the effect leaves composition or the owner
            // changes.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) connection.onForeground()
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                LifecycleObserverDisposable(lifecycleOwner, observer)
            }
            // Keyed on updateManager, which stays fixed for the activity, so this effect is set up
            // once per composition.
            DisposableEffect(updateManager) { UpdateManagerDisposable(updateManager) }
            // The remember calls here run in setContent's scope, so text fields, selections and
            // result lists survive recomposition and tab switches, but not recreation of the
            // activity. Origin and destination text start from the last_origin and last_dest
            // preferences, and connection settings start from the last saved entry or, failing
            // that, the defaults.
            val content = WeDeckAppTabContent(
                context = this,
                isConnected = status.value == SimulatorConnection.Status.CONNECTED,
                connection = connection,
                onPlanChanged = { flightPlan.value = it ?: noPlan },
                planOriginTextState = remember { mutableStateOf(TextFieldValue(planPrefs.getString("last_origin", "") ?: "")) },
                planPrefs = planPrefs,
                planDestTextState = remember { mutableStateOf(TextFieldValue(planPrefs.getString("last_dest", "") ?: "")) },
                selectedOriginRwyState = remember { mutableStateOf("") },
                selectedDestRwyState = remember { mutableStateOf("") },
                selectedSidState = remember { mutableStateOf("") },
                selectedStarState = remember { mutableStateOf("") },
                selectedAppchState = remember { mutableStateOf("") },
                updateManager = updateManager,
                selectedTabState = selectedTab,
                aircraftInfoState = connection.aircraftInfo.collectAsState(),
                flightPlanState = flightPlan,
                navProviderState = remember { mutableStateOf(NavdataProvider(dbPath).apply { open() }) },
                agentAircraftMapState = connection.bridgeAircraft.collectAsState(),
                planResultState = remember { mutableStateOf(null) },
                originRunwaysState = remember { mutableStateOf(emptyList()) },
                destRunwaysState = remember { mutableStateOf(emptyList()) },
                sidNamesState = remember { mutableStateOf(emptyList()) },
                starNamesState = remember { mutableStateOf(emptyList()) },
                appchNamesState = remember { mutableStateOf(emptyList()) },
                aircraftRawDataState = connection.aircraftData.collectAsState(),
                settingsState = remember { mutableStateOf(SimulatorConnection.loadLast(applicationContext) ?: ConnectionSettings()) },
                connStatusState = status
            )
            // The dark colour scheme wraps both the navigation bar and the tab content.
            MaterialTheme(colorScheme = darkColorScheme()) {
                Scaffold(bottomBar = {
                    NavigationBar { NavigationBarContent(connection, updateManager, this@MainActivity, selectedTab) }
                }) { padding ->
                    Box(Modifier.fillMaxSize().padding(padding)) { content.Content() }
                }
            }
        }
    }
}
