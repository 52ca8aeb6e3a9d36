/*
 * Draws the five bottom navigation tabs inside a row scope, gating each one on a license feature
 * and badging the settings tab while an update is pending. The labels, icons and features are
 * parallel lists matched by index. The index picks a tab's feature and is also the value written
 * into the shared selected-tab state. The update state is collected as Compose state, so a change
 * in it recomposes the bar. A click on a denied tab leaves the selection unchanged and shows a
 * short toast instead.
 */
package com.jalvilia.wedeck.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvilia.wedeck.android.update.UpdateManager

@Composable
internal fun androidx.compose.foundation.layout.RowScope.NavigationBarContent(
    connection: SimulatorConnection,
    updateManager: UpdateManager,
    context: android.content.Context,
    selectedTab: androidx.compose.runtime.MutableIntState
) {
    // The order here must match icons and tabFeatures, and the badge check assumes that index 4 is
    // the settings tab.
    val tabs = listOf("地图","计划","仪表","控制","设置")
    val icons = listOf("🗺","📋","📊","🎮","⚙")
    val lic = connection.license
    // The license version is read here but its value is not used
    lic.version
    // This list must hold at least as many entries as tabs, or tabFeatures[i] throws an
    // index-out-of-bounds exception.
    val tabFeatures = listOf(
        com.jalvilia.wedeck.android.license.LicenseManager.Feature.MAP,
        com.jalvilia.wedeck.android.license.LicenseManager.Feature.FLIGHT_PLAN,
        com.jalvilia.wedeck.android.license.LicenseManager.Feature.INSTRUMENTS,
        com.jalvilia.wedeck.android.license.LicenseManager.Feature.CONTROL,
        com.jalvilia.wedeck.android.license.LicenseManager.Feature.SETTINGS
    )
    val updateState by updateManager.state.collectAsState()
    tabs.forEachIndexed { i, label ->
        val allowed = lic.isFeatureAllowed(tabFeatures[i])
        // The settings tab carries a badge while an update is available
        val hasUpdate = i == 4 && updateState is UpdateManager.UpdateState.Available
        NavigationBarItem(
            selected = selectedTab.intValue == i,
            onClick = remember(allowed, i, context) {
                {
                    if (allowed) selectedTab.intValue = i
                    else android.widget.Toast.makeText(
                        context,
                        "授权已过期，仅地图可用",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            },
            icon = {
                Box {
                    Text(text = icons[i])
                    // An 8 dp red dot pinned to the icon's top-right corner marks the pending
                    // update.
                    if (hasUpdate) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(Color(0xFFFF453A), CircleShape)
                                .align(Alignment.TopEnd)
                        )
                    }
                }
            },
            // A denied tab stays clickable, so that its click can show the toast; it is drawn dimmed.
            label = { Text(label, color = if (allowed) Color.Unspecified else Color.Gray) }
        )
    }
}
