/*
 * Lays out the control page as a scrolling column of cards: target selection with agent actions,
 * simulator commands and a DataRef setter, runway-based repositioning, and flight recording with
 * playback. Every action goes through conn. conn also holds the selected agent ID shared with the
 * rest of the app, and the page mirrors it in local state. Buttons that drive the simulator are
 * disabled while isConnected is false, and airport lookups run in a coroutine scope tied to this
 * composable.
 */
package com.jalvilia.wedeck.android.control

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvilia.wedeck.android.SimulatorConnection
import com.jalvilia.wedeck.android.flightlog.FlightPlayer
import com.jalvilia.wedeck.android.navdata.NavdataProvider
import com.jalvilia.wedeck.android.navdata.OnlineNavProvider
import com.jalvilia.wedeck.android.plan.PlanResultUi
import com.jalvilia.wedeck.android.voice.VoiceEngine
import kotlinx.coroutines.launch

/** 一个可重定位的跑道：入口坐标、航向、机场标高（米）。 */
private data class RepoRunway(val ident: String, val lat: Double, val lon: Double, val heading: Double, val elevM: Double)

/** 常用 X-Plane 命令（标签, 命令） */
private val COMMANDS = listOf(
    "暂停" to "sim/operation/pause_toggle",
    "起落架" to "sim/flight_controls/landing_gear_toggle",
    "襟翼↓" to "sim/flight_controls/flaps_down",
    "襟翼↑" to "sim/flight_controls/flaps_up",
    "刹车" to "sim/flight_controls/brakes_toggle_max",
    "AP" to "sim/autopilot/servos_toggle",
    "HDG" to "sim/autopilot/heading",
    "ALT" to "sim/autopilot/altitude_hold",
)

/**
 * 控制页：模拟器命令、DataRef、重定位（本机或选中的 Agent），飞行记录与回放。
 */
@Composable
fun ControlTab(
    context: android.content.Context,
    isConnected: Boolean,
    conn: SimulatorConnection,
    nav: NavdataProvider,
    plan: PlanResultUi,
    aircraft: SimulatorConnection.AircraftInfo,
    onlineNav: OnlineNavProvider
) {
    /**
     * Coroutines launched from this scope are cancelled when ControlTab leaves composition, so an
     * in-flight runway query then never writes its result.
     */
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The banner is informational only; each control checks isConnected itself through its
        // enabled flag.
        if (!isConnected) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Text("未连接模拟器，控制不可用", modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }

        // ── 目标：本机或 Agent ──
        val agents by conn.bridgeAgents.collectAsState()
        // Read from conn only when first composed. Each chip writes both target and
        // conn.selectedAgentId, so the highlighted chip and the connection's target stay in step.
        var target by remember { mutableStateOf(conn.selectedAgentId) }
        // The whole target card, including the agent actions, appears only while conn.bridgeAgents
        // lists at least one agent.
        if (agents.isNotEmpty()) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("🛰 控制目标", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Selecting 本机 clears the agent ID, and a null ID is what marks the local
                    // simulator as the target.
                    FilterChip(selected = target == null, onClick = { target = null; conn.selectedAgentId = null }, label = { Text("本机") })
                    agents.keys.forEach { id ->
                        FilterChip(selected = target == id, onClick = { target = id; conn.selectedAgentId = id }, label = { Text(id) })
                    }
                }
                // Copied to a local val so the delegated state can be smart-cast to non-null for
                // AgentActions.
                val agentId = target
                if (agentId != null) AgentActions(context, conn, agentId, plan)
            }
        }

        // ── 命令 ──
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("🎮 命令", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each button sends its fixed command path from COMMANDS through conn.
                    COMMANDS.forEach { (label, cmd) ->
                        OutlinedButton(onClick = { conn.sendCommand(cmd) }, enabled = isConnected) { Text(label) }
                    }
                }
                var dref by remember { mutableStateOf("") }
                var value by remember { mutableStateOf("") }
                // Input is trimmed on every keystroke, so leading or trailing spaces can never be
                // entered.
                OutlinedTextField(dref, { dref = it.trim() }, label = { Text("DataRef") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(value, { value = it.trim() }, label = { Text("值") }, singleLine = true, modifier = Modifier.weight(1f))
                    // The value is parsed as Float both for enabling and on click. For example,
                    // "1.5" enables the button and passes 1.5f to setDref, while "abc" or an empty
                    // field keeps the button disabled.
                    Button(onClick = { value.toFloatOrNull()?.let { conn.setDref(dref, it) } },
                        enabled = isConnected && dref.isNotEmpty() && value.toFloatOrNull() != null) { Text("设置") }
                }
            }
        }

        // ── 重定位 ──
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("📍 重定位", style = MaterialTheme.typography.titleSmall)
                var icao by remember { mutableStateOf("") }
                var runways by remember { mutableStateOf<List<RepoRunway>>(emptyList()) }
                var repoMsg by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The ICAO code is trimmed and upper-cased as it is typed, and the query
                    // button needs at least three characters.
                    OutlinedTextField(icao, { icao = it.trim().uppercase() }, label = { Text("机场 ICAO") }, singleLine = true, modifier = Modifier.weight(1f))
                    // The code is captured before launching, so edits made while the query runs
                    // don't change which airport is asked for.
                    Button(onClick = {
                        val code = icao
                        scope.launch {
                            // Online mode takes runways and elevation from onlineNav, and local
                            // mode from nav; an unknown online airport yields an empty list.
                            // Elevations arrive in feet and are converted to metres, e.g. 1000 ft
                            // × 0.3048 = 304.8 m.
                            runways = if (onlineNav.enabled) {
                                // 在线：位置与跑道来自在线导航数据
                                onlineNav.queryAirportOnline(code)?.let { ap ->
                                    ap.runways.map { RepoRunway(it.ident, it.lat, it.lon, it.heading, ap.elevation * 0.3048) }
                                } ?: emptyList()
                            } else {
                                // A missing airport detail falls back to elevation 0, so runways
                                // from queryRunways are still offered at sea level.
                                val elevM = (nav.queryAirportDetail(code)?.elevation ?: 0) * 0.3048
                                nav.queryRunways(code).map { RepoRunway(it.ident, it.lat, it.lon, it.heading, elevM) }
                            }
                            // An empty result shows a not-found message, and any result clears an
                            // earlier message.
                            repoMsg = if (runways.isEmpty()) "未找到 $code 的跑道" else ""
                        }
                    }, enabled = icao.length >= 3) { Text("查询") }
                }
                if (repoMsg.isNotEmpty()) Text(repoMsg, style = MaterialTheme.typography.bodySmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each runway button repositions to the runway entry, passing true in the
                    // argument position where playback passes onGround. The confirmation message
                    // uses the current text of the ICAO field.
                    runways.forEach { r ->
                        OutlinedButton(onClick = {
                            conn.setPosition(r.lat, r.lon, r.elevM, r.heading, true)
                            repoMsg = "已重定位到 $icao ${r.ident}"
                        }, enabled = isConnected) { Text("RWY ${r.ident}") }
                    }
                }
            }
        }

        // ── 飞行记录 ──
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Recording state is collected from conn, so the switch follows recordings started
                // or stopped through any caller of conn.
                val recording by conn.recordingState.collectAsState()
                // Sessions are a snapshot, not an observed flow: they are reloaded only after
                // toggling the switch or deleting a session.
                var sessions by remember { mutableStateOf(conn.flightRecorder.getSessions()) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⏺ 飞行记录", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    // The switch stays enabled while a recording is active, so a recording can
                    // still be stopped after the connection drops.
                    Switch(checked = recording, enabled = isConnected || recording, onCheckedChange = { on ->
                        if (on) conn.startRecording() else conn.stopRecording()
                        sessions = conn.flightRecorder.getSessions()
                    })
                }
                // Only one player exists at a time, and playingId records which session it plays
                // so that deleting that session can stop it.
                var player by remember { mutableStateOf<FlightPlayer?>(null) }
                var playingId by remember { mutableStateOf(0L) }
                // onDispose reads the player state when the card leaves composition, so whichever
                // player is active at that moment is destroyed.
                DisposableEffect(Unit) { onDispose { player?.destroy() } }
                sessions.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null startTime prints as empty, and the sample count shows in
                        // parentheses.
                        Text("#${s.id} ${s.startTime ?: ""} (${s.sampleCount})", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        // The previous player is destroyed first, so two players never feed
                        // positions at once. The new player forwards every sample, including
                        // indicated airspeed, to conn.setPosition and starts playing immediately.
                        TextButton(onClick = {
                            player?.destroy()
                            // 回放的位置按记录发给模拟器（本机或选中的 Agent）
                            player = FlightPlayer(conn.flightRecorder.getSamples(s.id)).apply {
                                onSample = { p -> conn.setPosition(p.lat, p.lon, p.alt, p.heading, p.onGround, p.ias) }
                                play()
                            }
                            playingId = s.id
                        }) { Text("回放") }
                        // Deleting the session being played stops and clears the player before the
                        // session is removed; the list is then reloaded.
                        TextButton(onClick = {
                            if (playingId == s.id) { player?.destroy(); player = null }
                            conn.flightRecorder.deleteSession(s.id)
                            sessions = conn.flightRecorder.getSessions()
                        }) { Text("删除") }
                    }
                }
                // Playback controls appear only while a player exists, labelled with the ID of the
                // session last started.
                player?.let { p -> PlayerControls(p, playingId) }
            }
        }
    }
}

/**
 * Shows the state, progress and speed chips for one player, with state and progress collected from
 * its flows.
 */
@Composable
private fun PlayerControls(p: FlightPlayer, id: Long) {
    val state by p.state.collectAsState()
    val progress by p.progress.collectAsState()
    // Keyed on p, so a new player resets the highlighted chip to that player's own multiplier.
    var speed by remember(p) { mutableStateOf(p.speedMultiplier) }
    // Progress is scaled and truncated, so 0.456 shows as 45%.
    Text("回放 #$id: ${state.name} ${(progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { p.play() }) { Text("播放") }
        TextButton(onClick = { p.pause() }) { Text("暂停") }
        TextButton(onClick = { p.stop() }) { Text("停止") }
        // Chips match by exact float equality, so a multiplier other than 1, 2 or 4 highlights
        // none.
        listOf(1f, 2f, 4f).forEach { x ->
            FilterChip(selected = speed == x, onClick = { p.speedMultiplier = x; speed = x }, label = { Text("${x.toInt()}x") })
        }
    }
}

/** 选中 Agent 时：下发当前航路、按住说话，并播放 Agent 回传的语音。 */
@Composable
private fun AgentActions(context: android.content.Context, conn: SimulatorConnection, agentId: String, plan: PlanResultUi) {
    // The engine is remembered across recompositions and destroyed by the DisposableEffect below
    // when agentId changes or these actions leave composition.
    val voice = remember { VoiceEngine(context) }
    DisposableEffect(agentId) {
        // Each recorded chunk is Base64-encoded and sent to the selected agent.
        voice.onAudioData = { chunk -> conn.sendAgentVoiceData(agentId, VoiceEngine.encodeBase64(chunk)) }
        onDispose { voice.destroy() }
    }
    // Registers playback of voice data coming back from agents, and re-registers when agentId
    // changes.
    LaunchedEffect(agentId) { conn.onAgentVoiceData { voice.playAudio(it) } }
    var talking by remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each waypoint becomes a map with ident, lat, lon, alt and the type's enum name. The
        // button is disabled while the plan has no waypoints.
        Button(onClick = {
            conn.sendAgentFlightPlan(agentId, plan.waypoints.map {
                mapOf("ident" to it.ident, "lat" to it.lat, "lon" to it.lon, "alt" to it.altitude, "type" to it.type.name)
            })
        }, enabled = plan.waypoints.isNotEmpty()) { Text("下发航路") }
        // Pressing the button toggles recording. Without microphone permission it only requests
        // RECORD_AUDIO (request code 1), and only when context is an Activity. talking stays false
        // in that case, so the user must press again after granting.
        OutlinedButton(onClick = {
            if (talking) { voice.stopRecording(); talking = false }
            else if (voice.hasPermission()) { voice.startRecording(); talking = true }
            else (context as? android.app.Activity)?.requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1)
        }) { Text(if (talking) "结束通话" else "语音") }
    }
}
