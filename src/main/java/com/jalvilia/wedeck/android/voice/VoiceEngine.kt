/*
 * Records microphone audio and plays audio back, both as 16 kHz mono 16-bit PCM. A worker thread
 * loops while isRecording is set, passes each chunk it reads to onAudioData, and then releases the
 * recorder itself. Playback opens a streaming track on the first playAudio call and keeps
 * appending to it until stopPlayback releases it.
 */
package com.jalvilia.wedeck.android.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean

/**
 * WeDeck Voice Engine — PCM 录音 + 播放
 */
class VoiceEngine(private val context: Context) {

    private val SAMPLE_RATE = 16000
    private val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    private val BUF_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

    private val isRecording = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var recordThread: Thread? = null

    // ── 权限 ──
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    // ── 录音 → 返回 ByteArray chunks via callback ──
    fun startRecording() {
        // getAndSet lets only the first caller go on, so only one recording thread runs at a time.
        if (isRecording.getAndSet(true)) return
        // Without permission the flag is reset, so a later call can try again.
        if (!hasPermission()) { isRecording.set(false); return }

        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT,
            BUF_SIZE * 2
        )
        audioRecord?.startRecording()

        recordThread = Thread {
            // 320 bytes is 160 16-bit samples, which is 10 ms at 16000 samples per second.
            val buf = ByteArray(320) // 10ms
            while (isRecording.get()) {
                val read = audioRecord?.read(buf, 0, buf.size) ?: 0
                // The copy gives each callback its own array, because buf is reused by the next
                // read.
                if (read > 0) {
                    // Callback for audio chunk (PCM s16le, 16kHz mono)
                    onAudioData?.invoke(buf.copyOf(read))
                }
            }
            // The recorder is stopped and released here, after the loop, so it is not freed during
            // a read.
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
        }.apply { start() }
    }

    fun stopRecording() {
        isRecording.set(false)
        recordThread?.join(500)
        recordThread = null
    }

    /**
     * Called on the recording thread; while it is null, chunks are still read but dropped.
     */
    var onAudioData: ((ByteArray) -> Unit)? = null

    // ── 播放 PCM ──
    @Synchronized
    fun playAudio(data: ByteArray) {
        if (audioTrack == null) {
            val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT)
            audioTrack = AudioTrack(
                android.media.AudioManager.STREAM_VOICE_CALL,
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AUDIO_FORMAT, minBuf,
                AudioTrack.MODE_STREAM
            )
            audioTrack?.play()
        }
        // 边播边写，chunk 之间连续
        audioTrack?.write(data, 0, data.size)
    }

    // Synchronized with playAudio, so the track is never released in the middle of a write.
    @Synchronized
    fun stopPlayback() {
        // Setting the field to null makes the next playAudio create a new track.
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
    }

    // ── 生命周期 ──
    fun destroy() {
        stopRecording()
        stopPlayback()
    }

    companion object {
        fun encodeBase64(data: ByteArray): String =
            android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)

        fun decodeBase64(str: String): ByteArray =
            android.util.Base64.decode(str, android.util.Base64.NO_WRAP)
    }
}
