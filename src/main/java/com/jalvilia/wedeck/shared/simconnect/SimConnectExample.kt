/*
 * Runs a command-line client that prints SimConnectManager's connection state, sim info and
 * aircraft data while connected to a local server. After the run time it disconnects, waits
 * briefly, then cancels the collectors. That cancel is what lets runBlocking return, since
 * collecting a state flow never completes on its own.
 */
package com.jalvilia.wedeck.shared.simconnect

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Example: connects [SimConnectManager] to a SimConnect server on 127.0.0.1 (the stand-in in
 * stubs/simconnect) and prints the connection state, sim info and aircraft data as they arrive.
 * Arguments: [port (50500)] [seconds to run (15)].
 */
fun main(args: Array<String>) = runBlocking {
    // A non-numeric argument throws NumberFormatException.
    val port = args.getOrNull(0)?.toInt() ?: 50500
    val seconds = args.getOrNull(1)?.toLong() ?: 15
    val manager = SimConnectManager(this)
    val printers = listOf(
        launch { manager.connectionState.collect { println("state: $it") } },
        launch { manager.simInfo.collect { if (it.isNotEmpty()) println("sim: $it") } },
        launch {
            // Null aircraft data is skipped, so only real samples are printed.
            manager.aircraftData.collect { a ->
                if (a != null) println(
                    "aircraft: lat=%.5f lon=%.5f alt=%.0fft hdg=%.1f tas=%.0fkt vs=%.0ffpm onGround=%s gs=%.0fkt mag=%.1f pitch=%.1f bank=%.1f"
                        .format(a.latitude, a.longitude, a.altitude, a.heading, a.speed, a.verticalSpeed,
                            a.onGround, a.groundSpeed, a.compass, a.pitch, a.bank)
                )
            }
        },
    )
    manager.connect(listOf(SimConnectServer("127.0.0.1", port, Protocol.KittyHawk, "stand-in")))
    // Waits only when the connection succeeded; otherwise it disconnects right away.
    if (manager.connectionState.value == SimConnectManager.ConnectionState.CONNECTED) delay(seconds * 1000)
    manager.disconnect()
    delay(100) // let the DISCONNECTED state print
    printers.forEach { it.cancel() }
}
