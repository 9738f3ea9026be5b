/*
 * Stand-in for freecam_android, the native streaming core that RustNativeBridge loads. That
 * library is not in this repo, so under Robolectric this shadow takes its place: it loads nothing,
 * keeps the NativeEventListener given to nativeInit (a test plays the desktop through it), reports
 * a status made from the arguments of the start, connect and stop calls, keeps the last
 * capabilities and telemetry JSON, and counts the frames and bytes it is handed. It streams
 * nothing to any desktop.
 */
package com.lorroto.android.stubs

import com.lorroto.android.bridge.NativeEventListener
import com.lorroto.android.bridge.RustNativeBridge
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(RustNativeBridge::class)
class ShadowRustNativeBridge {
    companion object {
        @Volatile var listener: NativeEventListener? = null
        @Volatile var deviceName: String? = null
        @Volatile var lensCount = -1
        @Volatile var capabilitiesJson: String? = null
        @Volatile var telemetryJson: String? = null
        @Volatile var lastVideoCodecId = -1
        @Volatile var lastVideoKeyframe = false
        val videoFrames = AtomicLong()
        val videoBytes = AtomicLong()
        val audioFrames = AtomicLong()
        val audioBytes = AtomicLong()
        val httpJpegFrames = AtomicLong()
        val httpJpegBytes = AtomicLong()

        /** Robolectric does not reset shadows registered in robolectric.properties. */
        fun reset() {
            listener = null
            deviceName = null
            lensCount = -1
            capabilitiesJson = null
            telemetryJson = null
            lastVideoCodecId = -1
            lastVideoKeyframe = false
            listOf(videoFrames, videoBytes, audioFrames, audioBytes, httpJpegFrames, httpJpegBytes).forEach { it.set(0) }
        }

        private fun report(status: String, connected: Boolean) {
            listener?.onNativeStatusChanged(status, connected)
        }

        /** Replaces the object's initializer, which would load the native library. */
        @JvmStatic @Implementation fun __staticInitializer__() {}

        @JvmStatic @Implementation
        fun nativeInit(deviceName: String, model: String, lensCount: Int, callback: NativeEventListener) {
            this.deviceName = deviceName
            this.lensCount = lensCount
            listener = callback
            report("Ready: $deviceName, $lensCount lenses", false)
        }

        @JvmStatic @Implementation
        fun nativeStartServer(port: Int, passphrase: String, enableE2ee: Boolean, transportHint: String?, wifiDirectSsid: String?) {
            val over = if (transportHint == null) "" else " over $transportHint $wifiDirectSsid"
            report("Waiting for a desktop on port $port$over, E2EE ${if (enableE2ee) "on" else "off"}", false)
        }

        @JvmStatic @Implementation fun nativeStop() = report("Stopped", false)

        @JvmStatic @Implementation
        fun nativeConnectToDesktopServer(pcAddr: String, passphrase: String, enableE2ee: Boolean) =
            report("Connecting to $pcAddr, E2EE ${if (enableE2ee) "on" else "off"}", false)

        @JvmStatic @Implementation
        fun nativeConnectPublicRelay(relayAddr: String, roomCode: String, passphrase: String) =
            report("Joining room $roomCode at $relayAddr", false)

        @JvmStatic @Implementation fun nativeUpdateCapabilities(capsJson: String) { capabilitiesJson = capsJson }

        @JvmStatic @Implementation fun nativePushTelemetry(telemetryJson: String) { this.telemetryJson = telemetryJson }

        @JvmStatic @Implementation
        fun nativePushVideoFrame(directBuffer: ByteBuffer, size: Int, timestampUs: Long, isKeyframe: Boolean, isCodecConfig: Boolean, codecId: Int): Boolean {
            lastVideoCodecId = codecId
            lastVideoKeyframe = isKeyframe
            videoFrames.incrementAndGet()
            videoBytes.addAndGet(size.toLong())
            return true
        }

        @JvmStatic @Implementation
        fun nativePushAudioFrame(directBuffer: ByteBuffer, size: Int, timestampUs: Long, stereo: Boolean): Boolean {
            audioFrames.incrementAndGet()
            audioBytes.addAndGet(size.toLong())
            return true
        }

        @JvmStatic @Implementation
        fun nativePushHttpJpegFrame(directBuffer: ByteBuffer, size: Int) {
            httpJpegFrames.incrementAndGet()
            httpJpegBytes.addAndGet(size.toLong())
        }
    }
}
