/*
 * Decides whether each app feature may be used by tracking a trial, an activated license and
 * periodic re-checks against a license server, and keeps all of it in a private SharedPreferences
 * file. Construction runs load(), which restores a signature-checked license or works out the
 * remaining trial days, then starts a background trial sync. activate(), verify() and the trial
 * sync POST JSON to the server and accept a reply only after checking an Ed25519 signature over
 * "POST:<path>:" plus the raw data object. isFeatureAllowed() reads state and edition, and
 * revoke() clears the stored license and cancels the daily verify loop.
 */
package com.jalvilia.wedeck.android.license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LicenseManager — trial, activation, periodic verification and feature gating.
 *
 * License flow:
 *   1. First run -> 15-day trial (stored in SharedPreferences, synced with the server)
 *   2. Activate with a WDECK-... key -> POST to server -> store license
 *   3. Feature gating by edition: PERSONAL allows everything except AGENT and OFFLINE_NAV,
 *      INSTITUTIONAL allows everything
 *   4. Signature verification: Ed25519 public key embedded
 *
 * Security:
 *   - License stored in SharedPreferences as JSON
 */
class LicenseManager(context: Context) {

    private val TAG = "License"
    /**
     * The application context is used only to read ANDROID_ID in generateMachineId, so the Context
     * passed by the caller is not held.
     */
    private val appContext = context.applicationContext

    /**
     * Keys used here are first_launch, license_data, license_signature, license_key, license_type,
     * last_verify, machine_id, and an optional server_url that the server getter reads.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("wedeck_license", Context.MODE_PRIVATE)

    // Ed25519 public key (base64)
    private val PUB_KEY = "ITkEQAbfTNgJVRFa+h6xU8c84GvsdcM7P08Q7vxlsyI="

    // Server address: pref "server_url" here, else -Dwedeck.license.server, else the default
    private val server get() = prefs.getString("server_url", null) ?: System.getProperty("wedeck.license.server", "https://license.vendor.example")

    /**
     * FREE is used for the trial, expired and revoked states, and resolveEdition only ever returns
     * PERSONAL or INSTITUTIONAL.
     */
    enum class Edition { FREE, PERSONAL, INSTITUTIONAL }

    /**
     * isFeatureAllowed allows MAP and SETTINGS in every state, while AGENT and OFFLINE_NAV need an
     * INSTITUTIONAL license.
     */
    enum class Feature {
        MAP, FLIGHT_PLAN, INSTRUMENTS, CONTROL, SETTINGS,
        ONLINE_NAV, OFFLINE_NAV, AGENT, RECORDING
    }

    /**
     * EXPIRED covers both a finished trial and a revoked license. Once an instance is EXPIRED,
     * only a successful activate() changes its state.
     */
    enum class LicenseState { TRIAL, LICENSED, EXPIRED }

    // License state
    var state: LicenseState = LicenseState.TRIAL
        private set
    var edition: Edition = Edition.FREE
        private set
    /**
     * load() recomputes this from first_launch, and checkTrialFromServer may later overwrite it
     * with the server's count.
     */
    var trialDaysLeft: Int = 15
        private set
    var licenseeEmail: String = ""
        private set
    var licenseKey: String = ""
        private set

    /**
     * Incremented after a successful trial sync, an activation and a revoke. Comparing it with an
     * earlier value shows whether the fields above may have changed.
     */
    var version = 0
        private set

    // Periodic verify coroutine
    private var verifyJob: Job? = null
    /**
     * SupervisorJob keeps a failed launch, whether the trial sync or the verify loop, from
     * cancelling the scope. The scope itself is never cancelled in this class; only verifyJob is.
     */
    private val verifyScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * 86,400,000 ms. startPeriodicVerify waits this long before the first verify as well as
     * between runs.
     */
    private val VERIFY_INTERVAL_MS = 24 * 60 * 60 * 1000L // 24 hours
    /**
     * Number of days a license stays valid while verify() gets non-200 replies, counted from
     * lastVerify by offlineDaysRemaining.
     */
    private val OFFLINE_GRACE_DAYS = 14
    /**
     * Epoch millis of the last signature-checked verify. 0 means never verified, which
     * offlineDaysRemaining treats as a full grace period.
     */
    private var lastVerify: Long = 0L

    init {
        load()
    }

    /**
     * The order of steps matters. A new install only records first_launch and starts a fresh
     * trial. Otherwise a stored, correctly signed license wins, and the trial is recomputed only
     * when that license is missing or rejected. A rejected license is removed from prefs so it is
     * not retried at the next start.
     */
    private fun load() {
        // Load trial
        val firstLaunch = prefs.getLong("first_launch", 0L)
        // 0 is the getLong default, so it means first_launch was never written.
        if (firstLaunch == 0L) {
            val firstLaunchTime = System.currentTimeMillis()
            // apply() writes in the background. The in-memory fields are set directly below and do
            // not wait for it.
            prefs.edit().putLong("first_launch", firstLaunchTime).apply()
            trialDaysLeft = 15
            state = LicenseState.TRIAL
            edition = Edition.FREE
            // Sync trial status with server
            verifyScope.launch { checkTrialFromServer() }
            return
        }

        // Check license data first: a valid license takes precedence over the trial
        val licenseData = prefs.getString("license_data", null)
        val licenseSig = prefs.getString("license_signature", null)

        // Both keys must be present. If only one exists, this block is skipped and the trial path
        // runs.
        if (licenseData != null && licenseSig != null) {
            try {
                // Verify signature
                if (licenseSig.isEmpty()) {
                    // license_data exists but no signature → tampered, clear
                    Log.w(TAG, "License data has no signature — clearing")
                    // This branch and the two clearing branches below all remove the same four
                    // keys. They leave first_launch and last_verify in place, so the trial clock
                    // keeps its original start.
                    prefs.edit().remove("license_data").remove("license_signature")
                        .remove("license_type").remove("license_key").apply()
                } else {
                    // Signed message includes method + URL path
                    val signedData = "POST:/api/v1/wedeck/license/activate:" + licenseData
                    // The stored data is the raw data object from the activate reply, so it is
                    // checked against the same message activate() verified: method, path, then the
                    // JSON text exactly as received.
                    val sigValid = verifySignature(signedData, licenseSig)

                    if (sigValid) {
                        // JSONObject throws on malformed stored text, and the catch below then
                        // clears the license just as it does for a bad signature.
                        val obj = JSONObject(licenseData)
                        // A missing license_type falls back to "standard", which resolveEdition
                        // maps to PERSONAL.
                        val licenseType = obj.optString("license_type", "standard")
                        edition = resolveEdition(licenseType)
                        licenseeEmail = obj.optString("email", "")
                        // The key is read from prefs, not from licenseData. If it is absent,
                        // licenseKey stays empty and verify() returns false without a request.
                        licenseKey = prefs.getString("license_key", "") ?: ""
                        state = LicenseState.LICENSED
                        // Restoring lastVerify keeps the offline grace window counting from the
                        // last successful verify across restarts.
                        lastVerify = prefs.getLong("last_verify", 0L)
                        Log.i(TAG, "License loaded and verified: edition=$edition")
                        // Returning here skips the trial computation and the trial server sync.
                        startPeriodicVerify()
                        return
                    } else {
                        Log.w(TAG, "License signature invalid — data tampered, clearing")
                        prefs.edit().remove("license_data").remove("license_signature")
                            .remove("license_type").remove("license_key").apply()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "License data corrupted, clearing: ${e.message}")
                prefs.edit().remove("license_data").remove("license_signature")
                    .remove("license_type").remove("license_key").apply()
            }
        }

        // No license -> check trial
        val launchDate = Instant.ofEpochMilli(firstLaunch).atZone(ZoneId.systemDefault()).toLocalDate()
        // Whole calendar days are counted in the device's zone. Example: first launch falls on day
        // D and today is D+3, so elapsed is 3 and trialDaysLeft is 12. From D+15 onward the value
        // is clamped to 0.
        val elapsed = (LocalDate.now().toEpochDay() - launchDate.toEpochDay()).toInt()
        trialDaysLeft = (15 - elapsed).coerceAtLeast(0)
        // Exactly 0 days left counts as EXPIRED, so the last usable day is the one where 1
        // remains.
        state = if (trialDaysLeft > 0) LicenseState.TRIAL else LicenseState.EXPIRED
        edition = Edition.FREE
        // Sync trial status from server
        verifyScope.launch { checkTrialFromServer() }
    }

    /**
     * Query server trial status.
     * Updates firstLaunch from the server start date, aligns trialDaysLeft with server.
     */
    private suspend fun checkTrialFromServer() {
        // Runs on verifyScope, launched from load(). Every failure path only logs and returns,
        // which leaves the locally computed trial values in place. The request body carries only
        // the machine id.
        val VERIFY_PATH = "/api/v1/wedeck/trial/status"
        val url = "$server$VERIFY_PATH"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JSONObject().apply {
                put("machine_id", getMachineId())
            }
            connection.outputStream.write(body.toString().toByteArray())
            // Any non-200 status keeps the local trial values.
            if (connection.responseCode != 200) {
                Log.w(TAG, "Trial server unreachable (${connection.responseCode}), keeping local")
                return
            }
            val rawResponse = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(rawResponse)
            // sig_algo defaults to ed25519 when absent, so only an explicit other value is
            // rejected.
            val sig = json.optString("signature", "")
            val sigAlgo = json.optString("sig_algo", "ed25519")
            // Verify signature over the raw data field (no JSON roundtrip)
            if (sigAlgo != "ed25519" || sig.isEmpty()) {
                Log.w(TAG, "Trial response signature missing or unsupported algorithm: $sigAlgo")
                return
            }
            // The signature covers the exact text of the data object, so that text is cut out of
            // the raw body. Re-serializing the parsed JSONObject could change key order and
            // spacing.
            val rawTrialData = extractRawDataField(rawResponse)
            if (rawTrialData == null) {
                Log.w(TAG, "Trial response missing data field")
                return
            }
            val signedTrialData = "POST:$VERIFY_PATH:" + rawTrialData
            if (!verifySignature(signedTrialData, sig)) {
                Log.w(TAG, "Trial response signature invalid")
                return
            }
            // The parsed object is used only to read fields, after the raw text has passed the
            // signature check.
            val data = json.optJSONObject("data")
            if (data == null) {
                Log.w(TAG, "Trial response missing data field")
                return
            }
            // A missing days_remaining defaults to 15, a full trial.
            val serverDaysRemaining = data.optInt("days_remaining", 15)
            val serverStartedAt = data.optString("started_at", "")
            Log.i(TAG, "Trial server: daysRemaining=$serverDaysRemaining startedAt=$serverStartedAt")
            // Use server as source of truth for trial days
            trialDaysLeft = serverDaysRemaining.coerceAtLeast(0)
            state = if (trialDaysLeft <= 0) LicenseState.EXPIRED else state
            if (trialDaysLeft <= 0) Log.i(TAG, "Trial expired (server)")
            // Update local first_launch to match server
            if (serverStartedAt.isNotEmpty()) {
                // started_at must be an ISO-8601 instant for Instant.parse. If parsing throws, the
                // catch runs after trialDaysLeft and state were already updated, and version is
                // not incremented.
                val serverStart = java.time.Instant.parse(serverStartedAt).toEpochMilli()
                // Storing the server's start date makes the next load() compute the trial from
                // that date.
                prefs.edit().putLong("first_launch", serverStart).apply()
            }
            version++
        } catch (e: Exception) {
            Log.w(TAG, "Trial server check failed, keeping local: ${e.message}")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * User-facing message of the last failed activation.
     */
    var lastActivateError: String = ""
        /**
         * Only activate() writes this. It is set to empty on success.
         */
        private set

    /**
     * Map license_type → Edition.
     * ultimate/institutional/enterprise → INSTITUTIONAL
     * others → PERSONAL (fallback)
     */
    private fun resolveEdition(licenseType: String): Edition {
        // The match ignores case, so "Enterprise" and "ENTERPRISE" both give INSTITUTIONAL. Any
        // other text, including empty or unknown types, gives PERSONAL.
        return when (licenseType.lowercase()) {
            "ultimate", "institutional", "enterprise" -> Edition.INSTITUTIONAL
            else -> Edition.PERSONAL
        }
    }

    /**
     * Map server error code → 中文 UI message. Server msg 原文仅记 log, 不展示给用户.
     */
    private fun mapActivateError(code: Int, serverMsg: String): String {
        // The server's own message goes only to the log. The returned text is chosen by code
        // alone.
        Log.e(TAG, "Activate error detail: code=$code msg=$serverMsg")
        // Codes 1 to 5 come from the reply's code field, while the 400 and 500 ranges are HTTP
        // statuses, and both share this table. For example, HTTP 503 selects the server-busy text
        // and code 3 selects the key-already-used text.
        return when (code) {
            1 -> "授权码格式错误"
            2 -> "授权码无效，请检查后重试"
            3 -> "授权码已被使用，请联系客服"
            4 -> "授权码已过期，请联系客服"
            5 -> "设备不匹配，请联系客服"
            in 400..499 -> "网络错误，请检查网络连接"
            in 500..599 -> "服务器繁忙，请稍后重试"
            else -> "激活失败，请稍后重试"
        }
    }

    /**
     * Activate with a license key against the license server.
     */
    suspend fun activate(key: String): Boolean = withContext(Dispatchers.IO) {
        // This is a format check only. After trimming, the key must start with "WDECK-". Any such
        // key splits into at least two parts; "WDECK-" alone gives ["WDECK", ""].
        val trimmedKey = key.trim()
        if (!trimmedKey.startsWith("WDECK-") || trimmedKey.split("-").size < 2) {
            lastActivateError = "授权码格式错误"
            return@withContext false
        }

        // The same path is used for the URL and for the signed message, and load() rebuilds this
        // exact message from stored data. Changing it would stop existing stored licenses from
        // loading.
        val ACTIVATE_PATH = "/api/v1/wedeck/license/activate"
        val url = "$server$ACTIVATE_PATH"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply {
                put("license_key", key)
                put("machine_id", getMachineId())
                // Build.MODEL adds the device model as a readable description next to the hashed
                // machine id.
                put("machine_desc", "Android ${android.os.Build.MODEL}")
            }
            connection.outputStream.write(body.toString().toByteArray())

            // For HTTP errors, the body comes from errorStream, which may be null. Its message
            // field is only logged, and the user text comes from the status code.
            if (connection.responseCode != 200) {
                // HTTP error — mapActivateError with code
                var serverMsg = ""
                val errBody = connection.errorStream?.bufferedReader()?.readText() ?: ""
                // Try to extract message from response body, fallback to HTTP code in log
                serverMsg = try {
                    val errJson = JSONObject(errBody)
                    errJson.optString("message", "HTTP ${connection.responseCode}")
                } catch (_: Exception) {
                    "HTTP ${connection.responseCode}"
                }
                lastActivateError = mapActivateError(connection.responseCode, serverMsg)
                Log.e(TAG, "Server rejected (${connection.responseCode}): $serverMsg")
                return@withContext false
            }

            val rawResponse = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(rawResponse)

            // Server returns HTTP 200 even on business errors — check code field first
            val serverCode = json.optInt("code", -1)
            if (serverCode != 0) {
                val serverMsg = json.optString("message", "Server error $serverCode")
                lastActivateError = mapActivateError(serverCode, serverMsg)
                Log.e(TAG, "Server error: code=$serverCode msg=$serverMsg")
                return@withContext false
            }

            val sig = json.optString("signature", "")
            val sigAlgo = json.optString("sig_algo", "ed25519")

            // Verify signature from RAW response body (no JSON roundtrip)
            val rawData = extractRawDataField(rawResponse)
            // Both this check and the signature checks below return false without touching stored
            // state.
            if (rawData == null) {
                lastActivateError = "服务器返回数据异常"
                return@withContext false
            }

            if (sigAlgo != "ed25519" || sig.isEmpty()) {
                lastActivateError = "签名验证失败"
                Log.e(TAG, "Signature missing or unsupported algorithm: $sigAlgo")
                return@withContext false
            }
            val signedData = "POST:$ACTIVATE_PATH:" + rawData
            if (!verifySignature(signedData, sig)) {
                lastActivateError = "签名验证失败"
                Log.e(TAG, "Signature verification failed")
                return@withContext false
            }

            // Store data — parse for field extraction
            val data = json.optJSONObject("data") ?: JSONObject(rawData)
            val licenseType = data.optString("license_type", "standard")
            val newEdition = resolveEdition(licenseType)
            // load() rechecks the stored raw data and signature at each start, and license_key
            // feeds verify(). license_type is saved in lowercase, but load() reads the type from
            // the data itself.
            prefs.edit()
                .putString("license_data", rawData)
                .putString("license_signature", sig)
                .putString("license_key", key)
                .putString("license_type", licenseType.lowercase())
                .apply()

            // licenseeEmail is not set here. It is filled from the stored data on the next load().
            licenseKey = key
            edition = newEdition
            state = LicenseState.LICENSED
            lastActivateError = ""
            version++
            Log.i(TAG, "Activated: edition=$edition licenseType=$licenseType")
            // Does nothing if a verify loop is already running.
            startPeriodicVerify()
            return@withContext true
        } catch (e: Exception) {
            // Any exception, including a timeout or malformed JSON in the reply, is reported to
            // the user as a network error.
            lastActivateError = "网络错误，请检查网络连接"
            Log.e(TAG, "Activate error: ${e.message}")
            return@withContext false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Check if a feature is allowed based on current state and edition.
     */
    fun isFeatureAllowed(feature: Feature): Boolean {
        // MAP and SETTINGS stay usable even when EXPIRED.
        if (feature == Feature.MAP || feature == Feature.SETTINGS) return true
        if (state == LicenseState.EXPIRED) return false
        // The trial allows the same set as PERSONAL: everything except AGENT and OFFLINE_NAV.
        if (state == LicenseState.TRIAL) {
            return when (feature) {
                Feature.AGENT, Feature.OFFLINE_NAV -> false
                else -> true // FLIGHT_PLAN, INSTRUMENTS, CONTROL, ONLINE_NAV, RECORDING
            }
        }
        if (state == LicenseState.LICENSED) {
            // resolveEdition never returns FREE, so here LICENSED always pairs with PERSONAL or
            // INSTITUTIONAL.
            return editionHasFeature(edition, feature)
        }
        return false
    }

    /**
     * editionHasFeature can be called without an instance. Unlike isFeatureAllowed, it has no MAP
     * or SETTINGS exception, so FREE returns false for every feature.
     */
    companion object {
        /**
         * Shared feature-edition check.
         */
        fun editionHasFeature(edition: Edition, feature: Feature): Boolean {
            // INSTITUTIONAL covers everything
            if (edition == Edition.INSTITUTIONAL) return true
            // PERSONAL
            if (edition == Edition.PERSONAL) {
                return when (feature) {
                    Feature.AGENT, Feature.OFFLINE_NAV -> false
                    else -> true // MAP, FLIGHT_PLAN, INSTRUMENTS, CONTROL, SETTINGS, ONLINE_NAV, RECORDING
                }
            }
            // FREE
            return false
        }
    }

    fun startPeriodicVerify() {
        // Prevents a second loop. Because revoke() sets verifyJob to null, a later activation can
        // start a new one.
        if (verifyJob?.isActive == true) return
        Log.i(TAG, "startPeriodicVerify every 24h")
        verifyJob = verifyScope.launch {
            // The first check runs a full interval after the start, not right away. Activating now
            // means the first verify runs 24 hours later.
            delay(VERIFY_INTERVAL_MS)
            // The loop ends only when verifyJob is cancelled. revoke() does this, including when
            // verify() calls it inside this coroutine, and cancellation then takes effect at the
            // next suspension point.
            while (true) {
                Log.i(TAG, "Periodic verify triggered")
                verify()
                delay(VERIFY_INTERVAL_MS)
            }
        }
    }

    suspend fun verify(): Boolean = withContext(Dispatchers.IO) {
        // Returns false without a request when no license key is loaded, such as during a trial.
        if (licenseKey.isEmpty()) return@withContext false

        val VERIFY_PATH = "/api/v1/wedeck/license/verify"
        val url = "$server$VERIFY_PATH"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply {
                put("license_key", licenseKey)
                put("machine_id", getMachineId())
            }
            connection.outputStream.write(body.toString().toByteArray())

            // A non-200 status is treated as the server being unreachable, and the offline grace
            // applies. If the last verify was 15 days ago, 14 − 15 is clamped to 0, so the license
            // is revoked and the result is false. If it was 5 days ago, 9 days remain and the
            // result is true.
            if (connection.responseCode != 200) {
                val offlineDays = offlineDaysRemaining()
                Log.i(TAG, "Verify: server unreachable, offline grace ${offlineDays}d remaining")
                if (offlineDays <= 0) {
                    Log.w(TAG, "Verify: offline grace expired, revoking")
                    revoke()
                }
                return@withContext offlineDays > 0
            }

            val rawResponse = connection.inputStream.bufferedReader().readText()
            val json = JSONObject(rawResponse)

            // Server returns HTTP 200 even on business errors — check code field first
            val serverCode = json.optInt("code", -1)
            // A business rejection revokes at once. A non-200 status within the grace period, or a
            // bad signature, keeps the license.
            if (serverCode != 0) {
                Log.w(TAG, "Verify: server rejected (code=$serverCode), revoking")
                revoke()
                return@withContext false
            }

            val sig = json.optString("signature", "")
            val sigAlgo = json.optString("sig_algo", "ed25519")

            // Verify signature from raw string
            if (sigAlgo != "ed25519" || sig.isEmpty()) {
                Log.w(TAG, "Verify: signature missing or unsupported algorithm: $sigAlgo")
                return@withContext false
            }
            val rawData = extractRawDataField(rawResponse)
            if (rawData == null) {
                Log.w(TAG, "Verify: response missing data field")
                return@withContext false
            }
            val signedData = "POST:$VERIFY_PATH:" + rawData
            if (!verifySignature(signedData, sig)) {
                Log.w(TAG, "Verify: signature invalid")
                return@withContext false
            }

            // lastVerify moves forward only after the signature check. It also moves before the
            // expiry check, so a reply of 0 days still writes last_verify, which revoke() then
            // removes.
            lastVerify = System.currentTimeMillis()
            prefs.edit().putLong("last_verify", lastVerify).apply()

            // Check for expiration
            val data = json.optJSONObject("data")
            if (data != null) {
                // With a default of -1, a missing field never revokes. Only exactly 0 does, and
                // negative values are ignored.
                val daysRemaining = data.optInt("days_remaining", -1)
                if (daysRemaining == 0) {
                    Log.w(TAG, "Verify: license expired (days_remaining=0), revoking")
                    revoke()
                    return@withContext false
                }
            }

            Log.i(TAG, "Verify: ok, lastVerify=${java.util.Date(lastVerify)}")
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "Verify error: ${e.message}")
            return@withContext false
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Clears the stored license keys and stops the verify loop, but keeps first_launch and
     * machine_id, so no new trial starts. State becomes EXPIRED, not TRIAL.
     */
    fun revoke() {
        Log.i(TAG, "Revoke: clearing license")
        verifyJob?.cancel()
        verifyJob = null
        prefs.edit()
            .remove("license_data")
            .remove("license_signature")
            .remove("license_key")
            .remove("license_type")
            .remove("last_verify")
            .apply()
        licenseKey = ""
        edition = Edition.FREE
        state = LicenseState.EXPIRED
        lastVerify = 0L
        version++
    }

    fun offlineDaysRemaining(): Int {
        // A license that was never verified gets the full grace period.
        if (lastVerify == 0L) return OFFLINE_GRACE_DAYS
        // Integer division by 86,400,000 ms counts whole days, so 3.9 days since lastVerify gives
        // 3, which leaves 11. A device clock earlier than lastVerify makes daysSince negative and
        // the result larger than 14.
        val daysSince = ((System.currentTimeMillis() - lastVerify) / (86400000)).toInt()
        return (OFFLINE_GRACE_DAYS - daysSince).coerceAtLeast(0)
    }

    /**
     * Extract the raw "data" object from the server response without re-parsing,
     * so key order is preserved for signature verification.
     * Returns the inner {...} substring, or null if not found.
     */
    private fun extractRawDataField(rawResponse: String): String? {
        // Matches the first occurrence of the exact text "data": with no space before the colon.
        val dataKey = "\"data\":"
        val dataKeyIdx = rawResponse.indexOf(dataKey)
        if (dataKeyIdx < 0) return null
        val startIdx = dataKeyIdx + dataKey.length
        var trimmedIdx = startIdx
        // Only spaces are skipped after the colon. A tab or newline there makes the result null.
        while (trimmedIdx < rawResponse.length && rawResponse[trimmedIdx] == ' ') trimmedIdx++
        if (trimmedIdx >= rawResponse.length || rawResponse[trimmedIdx] != '{') return null

        // Counts braces and skips over strings. For {"code":0,"data": {"a":"}","b":{}}}, the scan
        // starts at the first { with depth 1, skips the string "}", goes to depth 2 and back to 1
        // at {}, then reaches 0 at the next }, and returns {"a":"}","b":{}}.
        var depth = 0
        var i = trimmedIdx
        while (i < rawResponse.length) {
            val c = rawResponse[i]
            // A backslash outside a string is stepped over together with the character after it.
            if (c == '\\') {  // escaped char, skip next
                i += 2; continue
            }
            if (c == '"') { // string — skip to closing quote
                i++
                while (i < rawResponse.length && rawResponse[i] != '"') {
                    // Skipping the escaped character keeps \" from ending the string early.
                    if (rawResponse[i] == '\\') i++ // skip escaped
                    i++
                }
                i++ // past closing quote
                continue
            }
            when (c) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        // The substring includes both outer braces and is exactly the server's
                        // text, which is what the signature was made over.
                        return rawResponse.substring(trimmedIdx, i + 1)
                    }
                }
            }
            i++
        }
        // Unbalanced input returns null, which callers treat as a missing data field.
        return null
    }

    /**
     * Ed25519 signature verification with the embedded public key.
     * Tries the platform provider first, then falls back to BouncyCastle.
     */
    private fun verifySignature(data: String, signatureBase64: String): Boolean {
        return try {
            // A Base64 decode error in either value goes to the outer catch and counts as an
            // invalid signature.
            val keyBytes = Base64.decode(PUB_KEY, Base64.DEFAULT)
            val sigBytes = Base64.decode(signatureBase64, Base64.DEFAULT)
            try {
                // Try platform Ed25519
                val keySpec = X509EncodedKeySpec(keyBytes)
                val keyFactory = KeyFactory.getInstance("Ed25519")
                val publicKey = keyFactory.generatePublic(keySpec)
                val verifier = Signature.getInstance("Ed25519")
                verifier.initVerify(publicKey)
                verifier.update(data.toByteArray(Charsets.UTF_8))
                verifier.verify(sigBytes)
            } catch (e: Exception) {
                // Fallback: BouncyCastle Ed25519
                val verifier = org.bouncycastle.crypto.signers.Ed25519Signer()
                // Ed25519PublicKeyParameters reads a raw 32-byte key from offset 0, which is a
                // different encoding from the X.509 form tried above.
                verifier.init(false, org.bouncycastle.crypto.params.Ed25519PublicKeyParameters(keyBytes, 0))
                val dataBytes = data.toByteArray(Charsets.UTF_8)
                verifier.update(dataBytes, 0, dataBytes.size)
                verifier.verifySignature(sigBytes)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Signature verify failed: ${e.message}")
            false
        }
    }

    /**
     * Generate/load machineId: hex of the first 16 bytes of SHA-256 over ANDROID_ID.
     */
    fun getMachineId(): String = generateMachineId()

    private fun generateMachineId(): String {
        // Return cached if exists
        val cached = prefs.getString("machine_id", null)
        // The cached id keeps the value fixed for this install, even when it came from a random
        // UUID. Clearing app data produces a new one.
        if (cached != null) return cached

        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        // null/empty or known-bogus ANDROID_ID → fallback random UUID
        val raw = if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
            Log.w(TAG, "ANDROID_ID unavailable, using random UUID as machineId fallback")
            java.util.UUID.randomUUID().toString().replace("-", "")
        } else {
            androidId
        }
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        // toByteArray() with no argument encodes as UTF-8.
        val hash = digest.digest(raw.toByteArray())
        // take(16) keeps half of the 32-byte SHA-256 digest, and %02x on each byte gives 32
        // lowercase hex characters.
        val id = hash.take(16).joinToString("") { "%02x".format(it) }
        prefs.edit().putString("machine_id", id).apply()
        return id
    }
}
