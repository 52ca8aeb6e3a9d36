/*
 * Checks VoiceEngine's base64 helpers, and checks that recording delivers audio only once
 * RECORD_AUDIO is granted. Audio is detected by counting onAudioData calls.
 */
package com.jalvilia.wedeck.android.voice

import android.Manifest
import com.jalvilia.wedeck.shared.bridge.waitUntil
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun base64RoundTripIsOneLine() {
        // 4000 bytes encode to 5336 characters. That is long enough that any line wrapping would
        // show up as newlines.
        val pcm = ByteArray(4000) { (it * 7).toByte() }
        val text = VoiceEngine.encodeBase64(pcm)
        assertFalse(text.contains('\n'))
        assertArrayEquals(pcm, VoiceEngine.decodeBase64(text))
    }

    @Test fun recordingNeedsRecordAudioPermission() {
        val engine = VoiceEngine(app)
        val chunks = AtomicInteger()
        engine.onAudioData = { chunks.incrementAndGet() }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        engine.startRecording()
        // The window in which an engine without the permission must deliver nothing.
        Thread.sleep(200)
        engine.stopRecording()
        assertEquals(0, chunks.get())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(engine.hasPermission())
        engine.startRecording()
        // destroy runs in finally, so recording stops even when waitUntil times out.
        try { waitUntil { chunks.get() > 0 } } finally { engine.destroy() }
    }
}
