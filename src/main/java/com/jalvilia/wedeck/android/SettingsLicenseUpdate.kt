/*
 * Provides the license and update cards of the settings screen. LicenseSection reads
 * LicenseManager fields directly and forces a re-read with a counter after activation.
 * UpdateSection is driven entirely by UpdateManager's state flow, showing one panel per
 * UpdateState and sending download, install and check actions back to the manager.
 */
package com.jalvilia.wedeck.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvilia.wedeck.android.license.LicenseManager
import com.jalvilia.wedeck.android.update.UpdateManager
import kotlinx.coroutines.launch

/** 设置页的授权部分：状态、版本、试用剩余天数，授权码激活。 */
@Composable
fun LicenseSection(license: LicenseManager) {
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // LicenseManager's fields are plain vars: bumping this after activate() re-reads them.
    var refresh by remember { mutableIntStateOf(0) }
    // Reading refresh here makes this composable recompose whenever it is bumped; the sum itself
    // is discarded.
    refresh + license.version
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("授权", style = MaterialTheme.typography.titleSmall)
            // Exhaustive when over the three license states, so adding a state requires a new
            // label here.
            val stateText = when (license.state) {
                LicenseManager.LicenseState.TRIAL -> "试用中"
                LicenseManager.LicenseState.LICENSED -> "已授权"
                LicenseManager.LicenseState.EXPIRED -> "已过期"
            }
            Text("状态: $stateText", style = MaterialTheme.typography.bodyMedium)
            Text("授权版本: ${license.edition}", style = MaterialTheme.typography.bodyMedium)
            // Remaining trial days appear only in TRIAL, and the licensee line only when an email
            // is present.
            if (license.state == LicenseManager.LicenseState.TRIAL) {
                Text("试用剩余: ${license.trialDaysLeft} 天", style = MaterialTheme.typography.bodyMedium)
            }
            if (license.licenseeEmail.isNotEmpty()) {
                Text("授权用户: ${license.licenseeEmail}", style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("授权码") },
                    placeholder = { Text("WDECK-…") }
                )
                // busy disables the button from the click until activate(key) returns inside the
                // coroutine, which prevents a second submission meanwhile. refresh++ afterwards
                // picks up the new state, edition and any lastActivateError.
                Button(enabled = !busy && key.isNotBlank(), onClick = {
                    busy = true
                    scope.launch {
                        license.activate(key)
                        busy = false
                        refresh++
                    }
                }) { Text(if (busy) "激活中…" else "激活") }
            }
            // Shown whenever the manager holds a non-empty error from an activation attempt.
            if (license.lastActivateError.isNotEmpty()) {
                Text(license.lastActivateError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** 设置页的更新部分：检查更新、下载进度、校验、安装。 */
@Composable
fun UpdateSection(updateManager: UpdateManager) {
    val state by updateManager.state.collectAsState()
    // Checking is disabled only while checking, downloading or verifying. Idle, NoUpdate,
    // Available, ReadyToInstall and Error leave it enabled, so a check can be restarted after an
    // error.
    val busy = state is UpdateManager.UpdateState.Checking || state is UpdateManager.UpdateState.Downloading ||
        state is UpdateManager.UpdateState.Verifying
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("更新", style = MaterialTheme.typography.titleSmall)
            // One panel per state; Idle draws nothing besides the title and the check button.
            when (val s = state) {
                UpdateManager.UpdateState.Idle -> {}
                UpdateManager.UpdateState.Checking -> {
                    Text("正在检查更新…", style = MaterialTheme.typography.bodyMedium)
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                UpdateManager.UpdateState.NoUpdate -> Text("已是最新版本", style = MaterialTheme.typography.bodyMedium)
                is UpdateManager.UpdateState.Available -> {
                    // A mandatory update adds a suffix to the version line; empty release notes
                    // are skipped.
                    Text("发现新版本 ${s.latestVersion}" + if (s.mandatory) "（必须更新）" else "", style = MaterialTheme.typography.bodyMedium)
                    if (s.releaseNotes.isNotEmpty()) Text(s.releaseNotes, style = MaterialTheme.typography.bodySmall)
                    Text("大小: ${sizeText(s.packageSize)}", style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { updateManager.downloadApk() }) { Text("下载") }
                }
                is UpdateManager.UpdateState.Downloading -> {
                    Text("正在下载 ${s.progress}%（${sizeText(s.receivedBytes)} / ${sizeText(s.totalBytes)}）", style = MaterialTheme.typography.bodyMedium)
                    // progress is a percentage, divided by 100 to fit the indicator's 0..1 range;
                    // for example, 45 becomes 0.45.
                    LinearProgressIndicator(progress = { s.progress / 100f }, modifier = Modifier.fillMaxWidth())
                }
                UpdateManager.UpdateState.Verifying -> Text("正在校验…", style = MaterialTheme.typography.bodyMedium)
                is UpdateManager.UpdateState.ReadyToInstall -> {
                    Text("下载完成，校验通过", style = MaterialTheme.typography.bodyMedium)
                    // Install uses the path carried by ReadyToInstall, so it is offered only after
                    // the state has reached that point.
                    Button(onClick = { updateManager.installApk(s.apkPath) }) { Text("安装") }
                }
                is UpdateManager.UpdateState.Error -> Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Button(enabled = !busy, onClick = { updateManager.checkForUpdates() }) { Text("检查更新") }
        }
    }
}

/**
 * Sizes of at least 1 shl 20 (1,048,576) bytes print in MB and smaller ones in KB, each with one
 * decimal: 1,572,864 gives "1.5 MB" and 512,000 gives "500.0 KB". format uses the default locale,
 * so the decimal separator can be a comma.
 */
private fun sizeText(bytes: Long): String =
    if (bytes >= 1 shl 20) "%.1f MB".format(bytes / 1048576.0) else "%.1f KB".format(bytes / 1024.0)
