/*
 * Checks that a fresh SimulatorConnection on the default trial refuses to start the agent server
 * on a free port, with TLS on and off. Agent mode, agent port and status all stay at their
 * defaults.
 */
package com.jalvilia.wedeck.android

import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Agent mode needs the INSTITUTIONAL edition; a trial never has it, so no server opens. */
@RunWith(RobolectricTestRunner::class)
class AgentGateTest {
    @Test fun startAgentServerRefusedWithoutInstitutional() {
        val conn = SimulatorConnection(RuntimeEnvironment.getApplication())
        // ServerSocket(0) borrows a free ephemeral port and closes it at once, so a later
        // successful connect could only come from the agent server.
        val port = ServerSocket(0).use { it.localPort }
        for (tls in listOf(true, false)) assertFalse(conn.startAgentServer(port, tls))
        assertFalse(conn.isAgentMode())
        assertEquals(0, conn.agentPort)
        assertEquals(SimulatorConnection.Status.DISCONNECTED, conn.status.value)
        try { Socket("127.0.0.1", port).close(); throw AssertionError("port $port is open") } catch (e: ConnectException) {}
    }
}
