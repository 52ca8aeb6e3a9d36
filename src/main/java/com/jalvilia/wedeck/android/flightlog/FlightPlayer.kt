/*
 * Replays a recorded list of flight samples in time, spacing steps by the gap between their
 * timestamps divided by a speed factor. play starts one background coroutine that walks the
 * samples, publishes the current sample and progress through state flows, and calls onSample.
 * Pause and resume only change the shared state, which the loop checks, while stop cancels the job
 * and resets the outputs.
 */
package com.jalvilia.wedeck.android.flightlog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FlightPlayer(private val samples: List<FlightRecorder.FlightSample>) {
    enum class State { STOPPED, PLAYING, PAUSED }

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var job: Job? = null

    private val _state = MutableStateFlow(State.STOPPED)
    val state: StateFlow<State> = _state

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress

    private val _currentSample = MutableStateFlow<FlightRecorder.FlightSample?>(null)
    val currentSample: StateFlow<FlightRecorder.FlightSample?> = _currentSample

    var onSample: ((FlightRecorder.FlightSample) -> Unit)? = null
    var speedMultiplier: Float = 1f  // 1x = real-time, 2x = double speed, etc.

    fun play() {
        if (samples.isEmpty()) return
        // Already playing: the running loop goes on, and no second one is started.
        if (_state.value == State.PLAYING) return
        // Resume: the running loop sees PLAYING again and leaves its wait.
        if (_state.value == State.PAUSED) {
            _state.value = State.PLAYING
            return
        }

        _state.value = State.PLAYING
        job = scope.launch(Dispatchers.Default) {
            val startTime = samples.first().timestamp
            val endTime = samples.last().timestamp
            // Kept at 1 ms or more so a single sample or equal timestamps cannot divide by zero;
            // progress then runs from 0 to 1.
            val totalDuration = (endTime - startTime).coerceAtLeast(1L)

            for (i in samples.indices) {
                if (_state.value == State.STOPPED) break

                // Wait if paused
                while (_state.value == State.PAUSED) {
                    // Pausing checks the state every 100 ms; a stop during the pause ends the wait
                    // and breaks out just below.
                    kotlinx.coroutines.delay(100)
                }
                if (_state.value == State.STOPPED) break

                val sample = samples[i]
                _currentSample.value = sample
                _progress.value = (sample.timestamp - startTime).toFloat() / totalDuration

                // The callback runs on Dispatchers.Default, not the main thread.
                onSample?.invoke(sample)

                // Calculate delay to next sample based on actual timestamps and speed
                if (i < samples.size - 1) {
                    val gap = samples[i + 1].timestamp - sample.timestamp
                    // Example: a 1000 ms gap at 2x waits 500 ms; waits are clamped to 16–5000 ms,
                    // so long gaps are shortened.
                    val adjustedGap = (gap / speedMultiplier).toLong().coerceIn(16, 5000)
                    kotlinx.coroutines.delay(adjustedGap)
                }
            }
            _state.value = State.STOPPED
        }
    }

    fun pause() {
        if (_state.value == State.PLAYING) {
            _state.value = State.PAUSED
        }
    }

    fun stop() {
        _state.value = State.STOPPED
        job?.cancel()
        job = null
        _progress.value = 0f
        _currentSample.value = null
    }

    fun destroy() {
        stop()
        // Once the scope is cancelled, a later play cannot start a new loop.
        scope.cancel()
    }
}
