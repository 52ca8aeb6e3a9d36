/*
 * Tests LicenseManager's trial and expiry gates, activation errors, raw data extraction and the
 * offline window. Every POST goes to a local HttpServer that replies with the current answer.
 * Before any manager is built, server_url points at that server, and trial age is set by
 * backdating first_launch. Private members are reached through reflection.
 */
package com.jalvilia.wedeck.android.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvilia.wedeck.android.license.LicenseManager.Feature
import com.jalvilia.wedeck.android.license.LicenseManager.LicenseState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("wedeck_license", Context.MODE_PRIVATE)
    /**
     * Binding port 0 on loopback gives a free port, read back in start().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Copy-on-write because the server's handler thread appends while the test thread counts.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /** Status and body the test server answers every POST with (a refusal by default). */
    @Volatile private var answer = 200 to """{"code":2,"message":"license key not found"}"""

    @Before fun start() {
        server.createContext("/") { ex ->
            paths += ex.requestURI.path
            val body = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // Written before each test constructs a manager, so its requests go to the local server.
        prefs.edit().putString("server_url", "http://127.0.0.1:${server.address.port}").commit()
    }

    @After fun stop() = server.stop(0)

    private fun daysAgo(d: Int) = System.currentTimeMillis() - d * 86_400_000L

    @Test fun trialAllowsAllButAgentAndOfflineNav_expiredLeavesMapAndSettings() {
        val trial = LicenseManager(ctx)
        assertEquals(LicenseState.TRIAL, trial.state)
        // A fresh install starts a 15-day trial.
        assertEquals(15, trial.trialDaysLeft)
        // The trial allows every feature except AGENT and OFFLINE_NAV.
        assertEquals(Feature.entries - Feature.AGENT - Feature.OFFLINE_NAV, Feature.entries.filter(trial::isFeatureAllowed))

        // 20 days back is past the 15-day trial, so a new manager reads EXPIRED.
        prefs.edit().putLong("first_launch", daysAgo(20)).commit()
        val expired = LicenseManager(ctx)
        assertEquals(LicenseState.EXPIRED, expired.state)
        assertEquals(listOf(Feature.MAP, Feature.SETTINGS), Feature.entries.filter(expired::isFeatureAllowed))
    }

    @Test fun activationRefusedShowsMappedMessage() = runBlocking {
        val lm = LicenseManager(ctx)
        assertFalse(lm.activate("WDECK-ABCD-1234"))
        // The default code 2 reply maps to the invalid-key message.
        assertEquals("授权码无效，请检查后重试", lm.lastActivateError)
        answer = 503 to """{"message":"down"}"""
        assertFalse(lm.activate("WDECK-ABCD-1234"))
        // A 503 status maps to the server-busy message regardless of the body.
        assertEquals("服务器繁忙，请稍后重试", lm.lastActivateError)
        // code 0 without a valid signature does not pass the gate either
        answer = 200 to """{"code":0,"data":{"license_type":"ultimate"},"signature":"AAAA","sig_algo":"ed25519"}"""
        assertFalse(lm.activate("WDECK-ABCD-1234"))
        assertEquals("签名验证失败", lm.lastActivateError)
        // None of the failed attempts moved the state away from TRIAL.
        assertEquals(LicenseState.TRIAL, lm.state)
        // All three attempts reached the activate endpoint, so each message came from a real
        // reply.
        assertEquals(3, paths.count { it == "/api/v1/wedeck/license/activate" })
    }

    @Test fun keyFormatCheckedBeforeAnyRequest() = runBlocking {
        val lm = LicenseManager(ctx)
        assertFalse(lm.activate("ABCD-1234"))
        assertEquals("授权码格式错误", lm.lastActivateError)
        // A malformed key is rejected locally; no request reaches activate.
        assertTrue(paths.none { it == "/api/v1/wedeck/license/activate" })
    }

    @Test fun extractRawDataFieldKeepsNestedAndQuotedBraces() {
        val m = LicenseManager::class.java.getDeclaredMethod("extractRawDataField", String::class.java)
        m.isAccessible = true
        val lm = LicenseManager(ctx)
        val data = """{"a":{"b":"}{\"x"},"c":[1,{"d":2}]}"""
        // The result is the data value exactly as sent. Whitespace after the colon is skipped, and
        // braces inside the quoted string, even after an escaped quote, are not counted.
        assertEquals(data, m.invoke(lm, """{"code":0,"data":  $data,"signature":"s"}"""))
        // A tab before the value yields null here, as does an object left unclosed.
        assertNull(m.invoke(lm, """{"code":0,"data":${"\t"}{}}"""))
        assertNull(m.invoke(lm, """{"code":0,"data":{"a":"}"""))
    }

    @Test fun verifyOfflineUsesGraceThenRevokes() = runBlocking {
        val lm = LicenseManager(ctx)
        val key = LicenseManager::class.java.getDeclaredField("licenseKey").apply { isAccessible = true }
        val last = LicenseManager::class.java.getDeclaredField("lastVerify").apply { isAccessible = true }
        key.set(lm, "WDECK-ABCD-1234") // as if activated once; no key is made or passes anything here
        answer = 503 to ""
        last.set(lm, daysAgo(10))
        // Ten days since the last verify leaves 4, which gives a 14-day offline window.
        assertEquals(4, lm.offlineDaysRemaining())
        // With the server answering 503, verify still succeeds inside the window and the state
        // stays TRIAL.
        assertTrue(lm.verify())
        assertEquals(LicenseState.TRIAL, lm.state)
        last.set(lm, daysAgo(14))
        // At 14 days the window is used up: verify fails, the state becomes EXPIRED and the stored
        // key is cleared.
        assertFalse(lm.verify())
        assertEquals(LicenseState.EXPIRED, lm.state)
        assertEquals("", lm.licenseKey)
    }
}
