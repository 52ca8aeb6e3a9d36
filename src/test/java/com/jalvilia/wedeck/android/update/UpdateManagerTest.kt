/*
 * Runs UpdateManager against a local server that answers the update check and serves one package.
 * It follows the state flow from Available to either ReadyToInstall or Error. The handlers read
 * pkg, name and sha at request time. Each test therefore sets them before checkAndDownload, to
 * serve a plain APK, a gzipped tar or a wrong hash. The last test inspects the install intent that
 * Robolectric records.
 */
package com.jalvilia.wedeck.android.update

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.jalvilia.wedeck.android.update.UpdateManager.UpdateState
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Bound to port 0. The real port goes into both the stored server URL and the package URL in
     * the check reply.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val apk = ByteArray(20_000) { (it * 31).toByte() }
    /** What the test server serves at /pkg/NAME, and the hash it announces for it. */
    private var pkg = apk
    private var name = "wedeck.apk"
    /**
     * When null, the check reply announces the real SHA-256 of pkg.
     */
    private var sha: String? = null
    private lateinit var um: UpdateManager

    @Before fun start() {
        server.createContext("/api/v1/check") { ex ->
            val body = """{"hasUpdate":true,"latestVersion":"2.0.0","releaseNotes":"修复","fullPackageSize":${pkg.size},
                "fullPackageUrl":"http://127.0.0.1:${server.address.port}/pkg/$name","fullPackageSha256":"${sha ?: hex(pkg)}"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.createContext("/pkg/") { ex -> ex.sendResponseHeaders(200, pkg.size.toLong()); ex.responseBody.use { it.write(pkg) } }
        server.start()
        // Stored with a synchronous commit before the manager below is constructed.
        ctx.getSharedPreferences("wedeck_update", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:${server.address.port}").commit()
        um = UpdateManager(ctx)
    }

    /**
     * The manager is destroyed first, then the server is stopped.
     */
    @After fun stop() { um.destroy(); server.stop(0) }

    /**
     * Lowercase hex, two digits per byte: 64 characters for a SHA-256 digest, which matches the
     * form of the announced hash.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * first suspends until the flow holds a state that matches, including the current one.
     * withTimeout throws after 10 s, so a state that never comes fails the test.
     */
    private fun await(cond: (UpdateState) -> Boolean) = runBlocking { withTimeout(10_000) { um.state.first(cond) } }

    /** check → Available → download → verify; returns the final state. */
    private fun checkAndDownload(): UpdateState {
        um.checkForUpdates()
        val av = await { it is UpdateState.Available } as UpdateState.Available
        assertEquals("修复", av.releaseNotes)
        assertEquals(pkg.size.toLong(), av.packageSize)
        um.downloadApk()
        // Waits for either outcome, so a failed download returns Error instead of running into the
        // timeout.
        return await { it is UpdateState.ReadyToInstall || it is UpdateState.Error }
    }

    @Test fun checkDownloadVerifyReadyToInstall() {
        val ready = checkAndDownload() as UpdateState.ReadyToInstall
        assertArrayEquals(apk, File(ready.apkPath).readBytes())
    }

    @Test fun shaMismatchEndsInError() {
        // Announces a hash that does not belong to the served bytes.
        sha = "00".repeat(32)
        assertEquals(UpdateState.Error("文件校验失败，请重试"), checkAndDownload())
        // The downloaded file, named after latestVersion, must not be left behind after the check
        // fails.
        assertFalse(File(ctx.getExternalFilesDir(null), "update/download-2.0.0.apk").exists())
    }

    @Test fun tarGzPackageIsUnpacked() {
        // Builds one tar entry: a 512-byte header with the name at offset 0 and the size as 11
        // octal digits at offset 124. The data follows, padded to a multiple of 512. For 700 bytes
        // the pad is (512 - 188) % 512 = 324, giving 1024 bytes of data. For 20000 bytes the pad
        // is 480.
        fun entry(n: String, data: ByteArray) = ByteArray(512).also { h ->
            n.toByteArray().copyInto(h)
            "%011o".format(data.size).toByteArray().copyInto(h, 124)
        } + data + ByteArray((512 - data.size % 512) % 512)
        // The README entry comes first, so the APK is not the first entry. The final 1024 zero
        // bytes end the archive.
        val tar = entry("README", ByteArray(700) { 'r'.code.toByte() }) + entry("app/wedeck-2.0.0.apk", apk) + ByteArray(1024)
        pkg = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(tar) } }.toByteArray()
        // Changes only the file name in the package URL; the handler serves whatever pkg holds.
        name = "wedeck.tar.gz"
        val ready = checkAndDownload() as UpdateState.ReadyToInstall
        assertArrayEquals(apk, File(ready.apkPath).readBytes())
    }

    @Test fun installStartsInstallerWithFileProviderUri() {
        val ready = checkAndDownload() as UpdateState.ReadyToInstall
        um.installApk(ready.apkPath)
        // Robolectric records each startActivity call; this returns the one launched by
        // installApk.
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.jalvilia.wedeck.android.fileprovider", intent.data!!.authority)
        // The URI path must start with /update/, the folder the download is written to.
        assertTrue(intent.data!!.path!!.startsWith("/update/"))
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
