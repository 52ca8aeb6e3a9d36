/*
 * Gives the traffic tests a loopback HTTP server and a wait that pumps the Robolectric main
 * looper. The answer lambda has TestPeer as its receiver, so it can read requests. By then
 * requests already holds the current entry, which lets answers be picked by request count.
 */
package com.jalvilia.wedeck.android.traffic

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** HTTP peer on 127.0.0.1 logging each request as "METHOD uri|Authorization|body". */
internal class TestPeer(answer: TestPeer.(String) -> Pair<Int, String>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system choose a free port; url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = "${ex.requestMethod} ${ex.requestURI}|${ex.requestHeaders.getFirst("Authorization") ?: ""}|" +
                ex.requestBody.readBytes().decodeToString()
            // Logged before answer runs, so answer finds the current request at index
            // requests.size - 1.
            requests.add(req)
            val (code, text) = answer(req)
            val bytes = text.toByteArray()
            // The byte length is sent up front, so the reply has a fixed length rather than being
            // chunked.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    /**
     * A delay of 0 stops the server without waiting for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}

/** Runs the main looper (where the providers' callbacks land) until [cond] holds. */
internal fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // Throws IllegalStateException with the message timed out after ms milliseconds. Each pass
        // first runs the tasks queued on the main looper, so posted callbacks actually execute.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
