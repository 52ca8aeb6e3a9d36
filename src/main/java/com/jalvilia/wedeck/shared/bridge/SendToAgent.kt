/*
 * Writes a JSON string to a socket as UTF-8. It locks on the socket so that concurrent senders do
 * not interleave bytes, and it logs success or any exception instead of throwing.
 */
package com.jalvilia.wedeck.shared.bridge

import android.util.Log
import java.net.Socket

/** 发送消息到指定 Agent */
internal suspend fun sendToAgent(socket: Socket, agentId: String, json: String) {
    try {
        synchronized(socket) {
            val out = socket.getOutputStream()
            out.write(json.toByteArray(Charsets.UTF_8))
            socket.getOutputStream().flush()
        }
        Log.i("BridgeServer", "sendToAgent $agentId OK: ${json.take(80)}...")
    } catch (e: Exception) {
        Log.e("BridgeServer", "sendToAgent error: ${e.javaClass.simpleName}: ${e.message}")
    }
}
