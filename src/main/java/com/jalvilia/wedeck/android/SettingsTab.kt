/*
 * Lays out the settings screen as a scrolling column of cards: simulator connection, online
 * navdata, the agent server, traffic credentials, then license and update. Connection settings are
 * not held here. Every edit builds a copy of the incoming settings and passes it to
 * onSettingsChange, so the caller owns the value and this composable only redraws from it. Online
 * navdata and agent state are read from and written to SimulatorConnection directly.
 */
package com.jalvilia.wedeck.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvilia.wedeck.android.update.UpdateManager

/** 设置页：模拟器连接、在线导航、Agent 服务、授权与更新。 */
@Composable
fun SettingsTab(
    context: android.content.Context,
    settings: ConnectionSettings,
    connStatus: SimulatorConnection.Status,
    conn: SimulatorConnection,
    updateManager: UpdateManager,
    onSettingsChange: (ConnectionSettings) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 模拟器连接
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("🔌 模拟器连接", style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Selecting a chip changes only the simulator type; host and port are kept.
                    listOf("XPlane", "MSFS", "P3D").forEach { type ->
                        FilterChip(
                            selected = settings.simulatorType == type,
                            onClick = { onSettingsChange(settings.copy(simulatorType = type)) },
                            label = { Text(type) }
                        )
                    }
                }
                OutlinedTextField(
                    value = settings.host,
                    onValueChange = { onSettingsChange(settings.copy(host = it.trim())) },
                    label = { Text("主机") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = settings.port.toString(),
                    onValueChange = { v -> v.toIntOrNull()?.let { onSettingsChange(settings.copy(port = it)) } },
                    label = { Text("端口") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Connect is disabled only while CONNECTING; Disconnect is always enabled.
                    Button(onClick = onConnect, enabled = connStatus != SimulatorConnection.Status.CONNECTING) { Text("连接") }
                    OutlinedButton(onClick = onDisconnect) { Text("断开") }
                    Text(
                        when (connStatus) {
                            SimulatorConnection.Status.DISCONNECTED -> "未连接"
                            SimulatorConnection.Status.CONNECTING -> "连接中..."
                            SimulatorConnection.Status.CONNECTED -> "已连接"
                            SimulatorConnection.Status.ERROR -> "连接失败"
                        }
                    )
                }
                // 连接历史：点击填入
                val history = remember(connStatus) { SimulatorConnection.loadHistory(context) }
                // The history is reloaded whenever connStatus changes, for example after a connect
                // attempt finishes. Tapping an entry replaces type, host and port together.
                if (history.isNotEmpty()) Text("历史连接", style = MaterialTheme.typography.labelMedium)
                history.forEach { h ->
                    Text(
                        "${h.simulatorType}  ${h.host}:${h.port}",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().clickable { onSettingsChange(h) }.padding(4.dp)
                    )
                }
            }
        }

        // 在线导航数据
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The switch position comes from useOnlineNavFlow rather than local state, and
                // toggling it writes conn.useOnlineNav.
                val useOnline by conn.useOnlineNavFlow.collectAsState()
                val navStatus by conn.onlineNav.status.collectAsState()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🌐 在线导航数据", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Switch(checked = useOnline, onCheckedChange = { conn.useOnlineNav = it })
                }
                Text("状态: $navStatus", style = MaterialTheme.typography.bodySmall)
            }
        }

        // Agent Hub 服务端
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Initialised from conn.isAgentMode() at first composition only; after that it
                // tracks the results of the switch's own actions.
                var agentRunning by remember { mutableStateOf(conn.isAgentMode()) }
                var agentMsg by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🛰 Agent 服务", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    Switch(checked = agentRunning, onCheckedChange = { on ->
                        if (on) {
                            // agentRunning takes the start result, so a failed start flips the
                            // switch back off. The message then says whether the license lacks the
                            // AGENT feature or the start failed for another reason.
                            agentRunning = conn.startAgentServer()
                            agentMsg = when {
                                agentRunning -> "监听端口 ${conn.agentPort}"
                                !conn.license.isFeatureAllowed(com.jalvilia.wedeck.android.license.LicenseManager.Feature.AGENT) -> "Agent 模式需要机构版授权"
                                else -> "Agent 服务启动失败"
                            }
                        } else {
                            // Turning the switch off always stops the server and clears the
                            // message.
                            conn.stopAgentServer()
                            agentRunning = false
                            agentMsg = ""
                        }
                    })
                }
                if (agentMsg.isNotEmpty()) Text(agentMsg, style = MaterialTheme.typography.bodySmall)
            }
        }

        // ADS-B 凭证
        Card(modifier = Modifier.fillMaxWidth()) { Column(Modifier.padding(8.dp)) { TrafficSection(conn) } }

        // 授权与更新
        LicenseSection(license = conn.license)
        UpdateSection(updateManager = updateManager)
    }
}
