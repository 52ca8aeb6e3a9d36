/*
 * Renders a Compose section with two text fields for the ADS-B client ID and client secret,
 * prefilled from the wedeck_nav preferences. Edits stay in local state until the save button
 * writes both keys back and passes the same pair to the connection, so the stored values and the
 * live connection always receive identical strings.
 */
package com.jalvilia.wedeck.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** 设置页：ADS-B OAuth2 凭证，保存到 wedeck_nav，startAdsb 时读取 */
@Composable
fun TrafficSection(conn: SimulatorConnection) {
    val prefs = LocalContext.current.getSharedPreferences("wedeck_nav", Context.MODE_PRIVATE)
    // remember reads the stored value once, when the section enters composition, so later
    // preference changes are not picked up until it is recreated. The "" default makes getString
    // return non-null, so the !! never fires.
    var clientId by remember { mutableStateOf(prefs.getString("adsb_client_id", "")!!) }
    var clientSecret by remember { mutableStateOf(prefs.getString("adsb_client_secret", "")!!) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("ADS-B 凭证", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(clientId, { clientId = it }, Modifier.fillMaxWidth(),
            label = { Text("Client ID") }, singleLine = true)
        // The mask only changes how the secret is displayed; the typed text is what gets stored
        // and sent.
        OutlinedTextField(clientSecret, { clientSecret = it }, Modifier.fillMaxWidth(),
            label = { Text("Client Secret") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        // apply() writes asynchronously, so setAdsbCredentials may receive the values before they
        // reach disk. Empty fields are not rejected: they are saved and sent as empty strings.
        Button(onClick = {
            prefs.edit().putString("adsb_client_id", clientId).putString("adsb_client_secret", clientSecret).apply()
            conn.setAdsbCredentials(clientId, clientSecret)
        }) { Text("保存 ADS-B 凭证") }
    }
}
