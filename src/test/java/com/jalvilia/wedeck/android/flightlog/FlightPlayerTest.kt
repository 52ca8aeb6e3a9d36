/*
 * Checks FlightPlayer's pacing and its play, pause and stop controls by recording wall-clock times
 * or timestamps of the samples passed to onSample. Playback runs off the test thread, so timing is
 * measured with real sleeps and generous windows.
 */
package com.jalvilia.wedeck.android.flightlog

import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlightPlayerTest {
    /**
     * Only the timestamp and latitude vary; latitude grows by 1e-6 per millisecond of timestamp.
     */
    private fun sample(t: Long) = FlightRecorder.FlightSample(t, 40.0 + t / 1e6, 116.0, 100.0, 90.0, 150.0, 0.0,
        0.0, 0.0, false, 140.0, 2, 5000.0, 0.0, 0.0, false, 0.0, 0.0)

    private fun waitFor(ms: Long, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    @Test fun gapIsScaledBySpeedAndClampedTo5s() {
        // Synchronized because onSample is called from the player's thread while the test reads
        // the list.
        val at = Collections.synchronizedList(mutableListOf<Long>())
        val player = FlightPlayer(listOf(sample(0), sample(400), sample(20_400)))
        player.speedMultiplier = 2f
        player.onSample = { at += System.currentTimeMillis() }
        player.play()
        player.play()   // already playing: no second loop
        waitFor(8000) { at.size == 3 }
        // At 2× the 400 ms gap becomes 200 ms, and the 20,000 ms gap becomes 10,000 ms, clamped to
        // 5,000. The windows leave room for scheduling delay.
        val first = at[1] - at[0]; val second = at[2] - at[1]
        assertTrue("400 ms at 2x waits ~200 ms, was $first", first in 180..450)
        assertTrue("20 s at 2x is clamped to 5 s, was $second", second in 4950..5600)
        waitFor(1000) { player.state.value == FlightPlayer.State.STOPPED }
        // Exactly three calls show that the second play started no extra loop.
        assertEquals(3, at.size)
    }

    @Test fun pauseHoldsResumeGoesOnAndStopWhilePausedEnds() {
        val seen = Collections.synchronizedList(mutableListOf<Long>())
        val player = FlightPlayer((0..20L).map { sample(it * 100) })
        player.onSample = { seen += it.timestamp }
        player.play()
        waitFor(2000) { seen.size >= 2 }
        player.pause()
        // The first 150 ms let a sample already being delivered finish before the count is taken
        // and then watched for 400 ms.
        Thread.sleep(150)
        val held = seen.size
        Thread.sleep(400)
        assertEquals(held, seen.size)
        assertEquals(FlightPlayer.State.PAUSED, player.state.value)
        player.play()   // 继续
        waitFor(2000) { seen.size > held + 1 }
        assertEquals(seen.sorted(), seen.toList())
        player.pause()
        Thread.sleep(150)
        // Stopping while paused must end playback and reset currentSample to null and progress to
        // 0.
        player.stop()
        val atStop = seen.size
        Thread.sleep(400)
        assertEquals(atStop, seen.size)
        assertEquals(FlightPlayer.State.STOPPED, player.state.value)
        assertEquals(null, player.currentSample.value)
        assertEquals(0f, player.progress.value)
    }
}
