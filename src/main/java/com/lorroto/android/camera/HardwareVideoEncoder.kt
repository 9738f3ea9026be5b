/*
 * Wraps a MediaCodec video encoder that takes frames through an input Surface and hands each
 * encoded buffer to native code. start() first tears down any earlier session and creates a
 * HandlerThread whose looper runs the codec callbacks. It then configures the codec, trying
 * progressively looser formats, and only after that creates the Surface and starts the codec. The
 * output callback checks the shared running flag, passes the bytes to RustNativeBridge and updates
 * the counters. updateBitrate and requestKeyframe act on the live codec, and stop() releases
 * everything in reverse order.
 */
package com.lorroto.android.camera

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.lorroto.android.bridge.RustNativeBridge
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Hardware video encoder using MediaCodec:
 * - Callback mode: output buffers are delivered on a dedicated callback thread
 * - KEY_OPERATING_RATE set to the higher of capture and target FPS
 * - KEY_BITRATE_MODE = CBR for a steady output rate
 * - Constrained Baseline / Baseline profile + no B-frames to reduce decode/render latency
 * - NALUs are forwarded to native code in a direct ByteBuffer (copied only when needed)
 *
 * Supported codecs:
 * 0 = H.264 (AVC)
 * 1 = H.265 (HEVC)
 */
class HardwareVideoEncoder {

    /**
     * Volatile so that threads other than the one calling start see the value; it holds the
     * bitrate given to start, and updateBitrate does not change it.
     */
    @Volatile
    var configuredBitrateKbps = 0
        private set

    private var callbackThread: HandlerThread? = null
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private val running = AtomicBoolean(false)
    /**
     * Sent with every frame to native code: 0 for AVC, 1 for HEVC.
     */
    private var codecId = 0
    /**
     * Reused copy target for output buffers that cannot be passed as they are; it is only touched
     * on the callback thread and is kept across sessions.
     */
    private var directScratch: ByteBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024)

    @Throws(IOException::class)
    fun start(
        width: Int,
        height: Int,
        fps: Int,
        bitrateKbps: Int,
        useHevc: Boolean,
        captureFps: Int = fps
    ): Surface {
        // Releases any previous codec, surface and thread before new ones are made, so calling
        // start twice does not leak them; the counters reset afterwards.
        stop()
        configuredBitrateKbps = bitrateKbps
        encodedFrames.set(0)
        encodedBytes.set(0)
        droppedFrames.set(0)
        val mime = if (useHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        codecId = if (useHevc) 1 else 0

        // This thread's looper becomes the callback Handler, so output processing never runs on
        // the caller's thread.
        val thread = HandlerThread("FreeCamEncoder").apply { start() }
        callbackThread = thread
        // Create encoder by specific MIME to honor user's codec choice (avoid auto-fallback)
        val mediaCodec = MediaCodec.createEncoderByType(mime)
        // The callback is registered before configure, as MediaCodec requires for asynchronous
        // mode.
        mediaCodec.setCallback(object : MediaCodec.Callback() {
            // Input arrives through the Surface, so no input buffers are ever filled here.
            override fun onInputBufferAvailable(mc: MediaCodec, index: Int) {}
            override fun onOutputBufferAvailable(mc: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                // Once stop has cleared the flag, buffers that are still arriving are handed back
                // without being pushed.
                if (!running.get()) {
                    runCatching { mc.releaseOutputBuffer(index, false) }
                    return
                }
                try {
                    val outBuf = mc.getOutputBuffer(index)
                    if (outBuf != null && info.size > 0) {
                        val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        // The native call gets a buffer and a size but no offset, so only a direct
                        // buffer starting at offset 0 is passed without a copy. Example: offset 0
                        // with size 5000 is passed as is, while offset 16 is copied.
                        val pushBuf = if (outBuf.isDirect && info.offset == 0) {
                            outBuf
                        } else {
                            // Grows with 64 KiB of headroom; for example, a 3,000,000-byte frame
                            // leads to a 3,065,536-byte buffer.
                            if (directScratch.capacity() < info.size) {
                                directScratch = ByteBuffer.allocateDirect(info.size + 64 * 1024)
                            }
                            directScratch.clear()
                            // Position and limit mark exactly the valid bytes, so put copies size
                            // bytes; flip then limits the scratch buffer to those bytes, starting
                            // at 0.
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            directScratch.put(outBuf)
                            directScratch.flip()
                            directScratch
                        }
                        val accepted = RustNativeBridge.nativePushVideoFrame(
                            pushBuf,
                            info.size,
                            info.presentationTimeUs,
                            isKey,
                            isConfig,
                            codecId
                        )
                        // Config buffers (SPS/PPS) count toward bytes but not frames, and a
                        // rejected config buffer is not counted as dropped.
                        if (accepted) {
                            if (!isConfig) {
                                encodedFrames.incrementAndGet()
                            }
                            encodedBytes.addAndGet(info.size.toLong())
                        } else if (!isConfig) {
                            droppedFrames.incrementAndGet()
                        }
                    }
                } finally {
                    // Runs even if the native call throws, so the codec gets every output buffer
                    // back.
                    runCatching { mc.releaseOutputBuffer(index, false) }
                }
            }

            // Codec errors and format changes are ignored here.
            override fun onError(mc: MediaCodec, e: MediaCodec.CodecException) {}
            override fun onOutputFormatChanged(mc: MediaCodec, format: MediaFormat) {}
        }, Handler(thread.looper))

        var surface: Surface? = null
        try {
            // Throws only if the last, loosest format is also rejected, which leads to the cleanup
            // below.
            configureUltraLowLatency(mediaCodec, mime, width, height, fps, bitrateKbps, useHevc, captureFps)

            // MediaCodec only allows this after configure and before start.
            surface = mediaCodec.createInputSurface()
            // Set before start so the first outputs are not thrown away by the check in the
            // callback.
            running.set(true)
            mediaCodec.start()
            codec = mediaCodec
            inputSurface = surface
            return surface
        } catch (t: Throwable) {
            // The codec and surface fields are never assigned on failure, so the cleanup works on
            // the local codec, surface and thread; then the error is rethrown.
            running.set(false)
            runCatching { surface?.release() }
            runCatching { mediaCodec.release() }
            callbackThread?.quitSafely()
            callbackThread = null
            throw t
        }
    }

    // Stats counters, updated by the encoder callback.
    val encodedFrames  = AtomicLong(0)
    /**
     * Includes the bytes of config buffers as well as frames.
     */
    val encodedBytes   = AtomicLong(0)
    /**
     * Counts only non-config buffers that the native call refused.
     */
    val droppedFrames  = AtomicLong(0)

    /**
     * Build MediaFormat targeting low latency:
     * 1. CBR bitrate mode, optional QP range (API 31+)
     * 2. No B-frames and SPS/PPS prepended to IDR frames (API 29+), optional AVC profile/level
     * 3. KEY_LATENCY / KEY_LOW_LATENCY (API 30+) + operating rate
     */
    private fun buildFormat(
        mime: String,
        width: Int,
        height: Int,
        bitrateKbps: Int,
        fps: Int,
        captureFps: Int,
        useHevc: Boolean,
        forceBaseline: Boolean,
        includeAdvancedLowLatency: Boolean,
        includeQpRange: Boolean,
    ): MediaFormat {
        // The flags choose which groups of keys are added; the base keys below are always set.
        val format = MediaFormat.createVideoFormat(mime, width, height)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        // Kbps to bps; for example, 8000 becomes 8,000,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // Requests a keyframe every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        format.setInteger(MediaFormat.KEY_PRIORITY, 0) // real-time
        if (includeAdvancedLowLatency) {
            // CBR: constant output rate
            format.setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            )
            // Allows QP 10 to 51 overall and through string keys for each frame type.
            if (includeQpRange && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                format.setInteger(MediaFormat.KEY_VIDEO_QP_MIN, 10)
                format.setInteger(MediaFormat.KEY_VIDEO_QP_MAX, 51)
                format.setInteger("video-qp-i-min", 10)
                format.setInteger("video-qp-i-max", 51)
                format.setInteger("video-qp-p-min", 10)
                format.setInteger("video-qp-p-max", 51)
                format.setInteger("video-qp-b-min", 10)
                format.setInteger("video-qp-b-max", 51)
            }
            // No B-frames, reducing client decode latency
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                format.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
                // For example, with capture at 60 and target at 30, the encoder is capped at 30
                // fps and told the source runs at 60.
                if (captureFps > fps) {
                    format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps.toFloat())
                    format.setFloat("capture-rate", captureFps.toFloat())
                }
            }
            // Low-latency mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LATENCY, 1)
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            // Fixed operating rate -> stable encoder clock
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, captureFps.coerceAtLeast(fps).toFloat())
        }
        // The profile is only ever forced for AVC, never for HEVC.
        if (forceBaseline && !useHevc) {
            format.setInteger(
                MediaFormat.KEY_PROFILE,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline
                else MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            )
            // 3840x2160 at any rate gives 5.1, 1920x1080 at 120 gives 5.1, 1280x720 at 60 gives
            // 4.2, and 1920x1080 at 30 gives 4.1.
            val level = when {
                width >= 3840 || height >= 2160 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
                fps >= 100 && width >= 1920 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
                fps >= 60 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
                else -> MediaCodecInfo.CodecProfileLevel.AVCLevel41
            }
            format.setInteger(MediaFormat.KEY_LEVEL, level)
        }
        return format
    }

    private fun configureUltraLowLatency(
        mediaCodec: MediaCodec,
        mime: String,
        width: Int,
        height: Int,
        fps: Int,
        bitrateKbps: Int,
        useHevc: Boolean,
        captureFps: Int,
    ) {
        // Up to four formats are tried from strictest to loosest, and the first one that
        // configures wins. Baseline is forced only for AVC.
        val primary = buildFormat(
            mime,
            width,
            height,
            bitrateKbps,
            fps,
            captureFps,
            useHevc,
            forceBaseline = !useHevc,
            includeAdvancedLowLatency = true,
            includeQpRange = true,
        )
        if (runCatching {
                mediaCodec.configure(primary, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }.isSuccess) {
            return
        }

        // Some devices reject stricter combinations; drop the forced AVC profile/level.
        val relaxedProfile = buildFormat(
            mime,
            width,
            height,
            bitrateKbps,
            fps,
            captureFps,
            useHevc,
            forceBaseline = false,
            includeAdvancedLowLatency = true,
            includeQpRange = true,
        )
        if (runCatching {
                mediaCodec.configure(relaxedProfile, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }.isSuccess) {
            return
        }

        // Next fallback: also drop the QP range keys.
        val compatFallback = buildFormat(
            mime,
            width,
            height,
            bitrateKbps,
            fps,
            captureFps,
            useHevc,
            forceBaseline = false,
            includeAdvancedLowLatency = true,
            includeQpRange = false,
        )
        if (runCatching {
                mediaCodec.configure(compatFallback, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }.isSuccess) {
            return
        }

        // Final safety net: disable advanced rate-control keys if vendor rejects them.
        val safe = buildFormat(
            mime,
            width,
            height,
            bitrateKbps,
            fps,
            captureFps,
            useHevc,
            forceBaseline = false,
            includeAdvancedLowLatency = false,
            includeQpRange = false,
        )
        // Not wrapped in runCatching, so a rejection here propagates out of start.
        mediaCodec.configure(safe, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    /**
     * Apply new bitrate to running encoder without restart.
     */
    fun updateBitrate(bitrateKbps: Int) {
        // Failures from setParameters are swallowed, and with no codec the call does nothing.
        val params = Bundle().apply {
            putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrateKbps * 1000)
            // Ask for a keyframe so clients re-sync quality immediately
            putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        }
        runCatching { codec?.setParameters(params) }
    }

    /** Request an immediate IDR keyframe. */
    fun requestKeyframe() {
        val params = Bundle().apply {
            putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        }
        runCatching { codec?.setParameters(params) }
    }

    /**
     * Clearing the flag first means callbacks that arrive during teardown only release buffers.
     * Calling this when nothing is started is harmless, since each step checks for null or
     * catches.
     */
    fun stop() {
        running.set(false)
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        runCatching { inputSurface?.release() }
        inputSurface = null
        callbackThread?.quitSafely()
        callbackThread = null
    }
}
