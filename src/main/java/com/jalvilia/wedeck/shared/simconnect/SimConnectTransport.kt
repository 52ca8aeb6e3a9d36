/*
 * Wraps a TCP socket around a SimConnectClient. connect must succeed before anything is sent,
 * because send quietly drops bytes while socket is null. connect then sends the Open packet first,
 * routes the client's later output through send, and starts a reader that splits the stream into
 * frames. disconnect cancels the reader and closes the socket.
 */
package com.jalvilia.wedeck.shared.simconnect

import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TCP transport of a [SimConnectClient]: opens the socket, sends the client's Open packet, lets the
 * client's send* methods write to the socket, and hands every frame it reads to
 * [SimConnectClient.processFrame]. Frames are length-prefixed: the first
 * little-endian int32 is the size of the whole frame, itself included.
 */
class SimConnectTransport(
    private val client: SimConnectClient,
    private val scope: CoroutineScope,
) {
    private var socket: Socket? = null
    private var readJob: Job? = null

    /**
     * Any failure, such as the socket constructor throwing, comes back as a failed Result instead
     * of an exception.
     */
    suspend fun connect(server: SimConnectServer): Result<Unit> = runCatching {
        val s = withContext(Dispatchers.IO) { Socket(server.host, server.port) }
        socket = s
        client.connect(server) // only sets the protocol; its failure result is expected
        // The Open packet goes out before attach, so it is the first packet on the wire.
        send(client.buildOpenPacket())
        client.attach { send(it) }
        readJob = scope.launch(Dispatchers.IO) {
            val input = DataInputStream(s.getInputStream())
            val head = ByteArray(4)
            try {
                while (true) {
                    input.readFully(head)
                    // The frame keeps the 4 header bytes and is sized from them: a header value of
                    // 24 yields a 24-byte array, with 20 more bytes read.
                    val frame = head.copyOf(PacketReader(head).readInt32())
                    input.readFully(frame, 4, frame.size - 4)
                    client.processFrame(frame)
                }
            } catch (_: IOException) {
                // Peer closed the connection, or disconnect() closed the socket
            }
        }
    }

    suspend fun send(bytes: ByteArray) {
        val s = socket ?: return
        withContext(Dispatchers.IO) { s.getOutputStream().write(bytes) }
    }

    fun disconnect() {
        readJob?.cancel()
        readJob = null
        // Cancellation alone cannot unblock a blocking readFully; the close here is what ends the
        // read loop.
        socket?.close()
        socket = null
    }
}
