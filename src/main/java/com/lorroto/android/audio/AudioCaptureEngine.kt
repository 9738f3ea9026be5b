/*
 * Records 48 kHz mono 16-bit audio on a background thread and hands each chunk it reads to the
 * native bridge with a microsecond timestamp. start and stop share an atomic running flag: stop
 * clears it, and the worker loop then ends and shuts the recorder down itself.
 */
package com.lorroto.android.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.lorroto.android.bridge.RustNativeBridge
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class AudioCaptureEngine {
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    private var recorder: AudioRecord? = null

    @SuppressLint("MissingPermission")
    fun start() {
        // getAndSet makes a second start while running return without opening another recorder.
        if (running.getAndSet(true)) return

        val sampleRate = 48_000
        val channel = AudioFormat.CHANNEL_IN_MONO
        val format = AudioFormat.ENCODING_PCM_16BIT
        // Floored at two 1,920-byte chunks, then doubled when the recorder is created.
        val minBuf = AudioRecord.getMinBufferSize(sampleRate, channel, format).coerceAtLeast(3_840)
        val chunkBytes = 1_920 // 20ms @ 48kHz mono pcm16

        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channel,
            format,
            minBuf * 2
        )
        // Resetting the flag on failed setup lets a later start try again.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            running.set(false)
            rec.release()
            return
        }

        recorder = rec
        rec.startRecording()
        worker = Thread {
            val directBuf = ByteBuffer.allocateDirect(chunkBytes)
            while (running.get()) {
                directBuf.clear()
                val n = rec.read(directBuf, chunkBytes)
                // Failed or empty reads are skipped, and the loop only ends when the flag is
                // cleared.
                if (n <= 0) continue
                val ts = System.nanoTime() / 1000L
                RustNativeBridge.nativePushAudioFrame(directBuf, n, ts, false)
            }
            // The worker, not stop, stops and releases the recorder once it sees the flag cleared.
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }.apply {
            name = "FreeCamAudioCapture"
            start()
        }
    }

    fun stop() {
        running.set(false)
        // Waits at most 300 ms; the references are dropped even if the worker is still finishing.
        worker?.join(300)
        worker = null
        recorder = null
    }
}
