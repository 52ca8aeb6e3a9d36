/*
 * Starts a BridgeServer on an SSL server socket from TlsHelper and completes a client handshake
 * against it. The test checks that the certificate is self-signed, carries the expected subject
 * and is stored in agent_tls.p12. A second socket from TlsHelper must present the byte-identical
 * certificate, showing the stored key and certificate are reused.
 */
package com.jalvilia.wedeck.android.bridge

import com.jalvilia.wedeck.shared.bridge.BridgeServer
import com.jalvilia.wedeck.shared.bridge.waitUntil
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TlsHelperTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun handshake(port: Int, register: Boolean = false): X509Certificate {
        // This client accepts any chain, so the self-signed certificate gets through the handshake
        // and can be inspected.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        (ctx.socketFactory.createSocket("127.0.0.1", port) as SSLSocket).use { s ->
            s.soTimeout = 5000
            s.startHandshake()
            if (register) {
                // The register message ends in a newline, so it goes out as one complete JSON
                // line.
                s.outputStream.write("{\"type\":\"register\",\"agent_id\":\"tls1\"}\n".toByteArray())
                s.outputStream.flush()
            }
            // Index 0 of the peer chain is the server's own certificate.
            return s.session.peerCertificates[0] as X509Certificate
        }
    }

    @Test fun agentServerSpeaksTlsWithTheAppsOwnCertificate() {
        val server = BridgeServer()
        // Port 0 lets the OS choose a free port, which server.port then reports.
        assertTrue(server.start(0, TlsHelper.createSslServerSocket(context, 0)))
        try {
            val cert = handshake(server.port, register = true)
            assertEquals("CN=WeDeck Agent Hub", cert.subjectX500Principal.name)
            cert.verify(cert.publicKey) // self-signed
            assertTrue(File(context.filesDir, "agent_tls.p12").isFile)
            // 第二次创建复用已存的密钥和证书
            val again = TlsHelper.createSslServerSocket(context, 0)
            // This raw socket has no server behind it. A thread therefore accepts one connection
            // and handshakes on it, swallowing failures, so the client handshake can finish.
            val t = Thread { runCatching { again.accept().use { (it as SSLSocket).startHandshake() } } }.apply { start() }
            assertArrayEquals(cert.encoded, handshake(again.localPort).encoded)
            t.join(5000); again.close()
        } finally {
            server.stop()
        }
    }
}
