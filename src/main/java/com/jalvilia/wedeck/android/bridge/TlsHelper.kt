/*
 * Builds a TLS server socket whose identity comes from a PKCS12 key store in the app's files
 * directory. A fresh EC key and self-signed certificate are created only when that file does not
 * exist. createSslServerSocket loads or creates the store, feeds it to a KeyManagerFactory and
 * binds the socket. The one PASSWORD opens the file and unlocks the key entry, so both calls must
 * use it.
 */
package com.jalvilia.wedeck.android.bridge

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.security.auth.x500.X500Principal

/**
 * Agent Bridge 的 TLS：首次使用时生成 EC 密钥对和自签名证书，存入 filesDir 下的 PKCS12 文件，之后复用。
 */
object TlsHelper {
    private const val STORE_FILE = "agent_tls.p12"
    private const val ALIAS = "wedeck-agent"
    private val PASSWORD = "wedeck-agent".toCharArray()

    fun createSslServerSocket(context: Context, port: Int): SSLServerSocket {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore(File(context.filesDir, STORE_FILE)), PASSWORD)
        // Null trust managers and a null SecureRandom make init fall back to the platform
        // defaults.
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return ssl.serverSocketFactory.createServerSocket(port) as SSLServerSocket
    }

    private fun keyStore(file: File): KeyStore {
        val ks = KeyStore.getInstance("PKCS12")
        // An existing file is reused as is; a wrong password or a corrupt file makes load throw,
        // and the exception propagates out of createSslServerSocket.
        if (file.exists()) {
            file.inputStream().use { ks.load(it, PASSWORD) }
            return ks
        }
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        @Suppress("DEPRECATION")
        val cert = org.bouncycastle.x509.X509V3CertificateGenerator().apply {
            val name = X500Principal("CN=WeDeck Agent Hub")
            setSerialNumber(BigInteger.valueOf(now))
            setIssuerDN(name)
            setSubjectDN(name)
            // Validity starts one day before now and ends 10 × 365 days after now, i.e.
            // 315,360,000,000 ms later; leap days are not counted.
            setNotBefore(Date(now - 86_400_000L))
            setNotAfter(Date(now + 10 * 365 * 86_400_000L))
            setPublicKey(kp.public)
            setSignatureAlgorithm("SHA256withECDSA")
        }.generate(kp.private)
        // load(null, null) initializes an empty store, which setKeyEntry requires; on an
        // uninitialized KeyStore it throws.
        ks.load(null, null)
        ks.setKeyEntry(ALIAS, kp.private, PASSWORD, arrayOf(cert))
        // The file is written only after the entry is set, so the next call takes the exists()
        // branch and reuses this key.
        file.outputStream().use { ks.store(it, PASSWORD) }
        return ks
    }
}
