/*
 * Shows a modal bottom sheet where the user turns map layer flags on or off, grouped under three
 * tabs. The sheet edits a local draft seeded from the incoming LayerState. Each switch swaps the
 * draft for a copy with one flag changed, and an effect keyed on the draft sends each new value to
 * the caller. The selected tab only chooses which group of switches is drawn, and every group
 * edits the same draft. Closing the sheet sends the draft once more and then closes.
 */
package com.jalvilia.wedeck.android.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom-sheet layer filter.
 *
 * The local editable copy is pushed through [onConfirm] on every change, so the map updates live
 * while the sheet is open. Dismissing the sheet or pressing the done button applies the copy once
 * more and then calls [onDismiss].
 */
@Composable
fun LayerFilterSheet(
    layerState: LayerState,
    onDismiss: () -> Unit,
    onConfirm: (LayerState) -> Unit,
) {
    // remember has no key, so the draft takes layerState only on first composition; a new
    // layerState from the parent is not picked up while the sheet stays composed.
    var draft by remember { mutableStateOf(layerState) }
    var selectedTab by remember { mutableStateOf(LayerTab.NAV) }
    // The effect below reads onConfirm through this wrapper, so it reaches the latest callback
    // without restarting when the caller passes a new lambda; only a new draft restarts it.
    val syncToParent by rememberUpdatedState(onConfirm)

    // Apply every change immediately so the map responds live while the sheet stays open.
    LaunchedEffect(draft) { syncToParent(draft) }

    // The dismiss path calls onConfirm directly with the current draft, so the caller gets the
    // final state even if the effect for the last change has not run yet.
    ModalBottomSheet(
        onDismissRequest = { onConfirm(draft); onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("图层筛选", style = MaterialTheme.typography.titleMedium)
                // The done button does the same confirm-then-dismiss pair as a swipe or scrim
                // dismiss, so both ways of closing end in the same state.
                TextButton(onClick = { onConfirm(draft); onDismiss() }) { Text("完成") }
            }
            // The tab index is the enum ordinal, and the tabs below are built from values() in
            // declaration order, so index and tab match.
            TabRow(
                selectedTabIndex = selectedTab.ordinal,
                modifier = Modifier.padding(horizontal = 16.dp),
            ) {
                LayerTab.values().forEach { tab ->
                    Tab(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        text = { Text(tab.label) },
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The chosen tab only changes which switches are composed. Flags set on other tabs
                // stay in the draft.
                when (selectedTab) {
                    LayerTab.NAV -> NavLayerItems(draft) { draft = it }
                    LayerTab.AIRCRAFT -> AircraftLayerItems(draft) { draft = it }
                    LayerTab.RADAR -> RadarLayerItems(draft) { draft = it }
                }
                Spacer(Modifier.height(48.dp))
            }
        }
    }
}

/**
 * Each switch builds its new state from s, the draft passed in at this composition, with one field
 * replaced by copy, so the other flags carry over unchanged.
 */
@Composable
private fun NavLayerItems(s: LayerState, onChange: (LayerState) -> Unit) {
    SectionHeader("机场")
    LayerSwitch("机场", s.showAirports) { onChange(s.copy(showAirports = it)) }
    LayerSwitch("跑道", s.showRunways) { onChange(s.copy(showRunways = it)) }

    SectionHeader("导航设施")
    LayerSwitch("VOR/DME", s.showVorDme) { onChange(s.copy(showVorDme = it)) }
    LayerSwitch("NDB", s.showNdb) { onChange(s.copy(showNdb = it)) }

    SectionHeader("航路点")
    LayerSwitch("航路点 (WPT)", s.showWaypoints) { onChange(s.copy(showWaypoints = it)) }
    LayerSwitch("终端航路点 (WPT-T)", s.showWaypointsTerminal) { onChange(s.copy(showWaypointsTerminal = it)) }

    SectionHeader("航路")
    LayerSwitch("高空航路 (Jet)", s.showAirwaysHigh) { onChange(s.copy(showAirwaysHigh = it)) }
    LayerSwitch("低空航路 (Victor)", s.showAirwaysLow) { onChange(s.copy(showAirwaysLow = it)) }

    // No header comes before these two switches, so they appear under the airways section.
    LayerSwitch("ILS", s.showIls) { onChange(s.copy(showIls = it)) }
    LayerSwitch("空域", s.showAirspaces) { onChange(s.copy(showAirspaces = it)) }
}

@Composable
private fun AircraftLayerItems(s: LayerState, onChange: (LayerState) -> Unit) {
    SectionHeader("在线交通")
    LayerSwitch("飞机图标", s.showAircraft) { onChange(s.copy(showAircraft = it)) }
    LayerSwitch("联飞机组 (ChinaFlier)", s.showNetworkPilots) { onChange(s.copy(showNetworkPilots = it)) }
    LayerSwitch("ADS-B 真实航班", s.showAdsb) { onChange(s.copy(showAdsb = it)) }
}

@Composable
private fun RadarLayerItems(s: LayerState, onChange: (LayerState) -> Unit) {
    SectionHeader("雷达显示")
    LayerSwitch("航迹", s.showTracks) { onChange(s.copy(showTracks = it)) }
    LayerSwitch("标牌", s.showDataBlocks) { onChange(s.copy(showDataBlocks = it)) }
    LayerSwitch("速度向量", s.showSpeedVectors) { onChange(s.copy(showSpeedVectors = it)) }
    LayerSwitch("航路探测 (SRP)", s.showSrp) { onChange(s.copy(showSrp = it)) }
}

@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun LayerSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
