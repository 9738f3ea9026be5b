/*
 * Kotlin declarations of the freecam_android native entry points, grouped in one singleton whose
 * initializer loads that library.
 */
package com.lorroto.android.bridge

import java.nio.ByteBuffer

object RustNativeBridge {
    /**
     * Runs on first use of the object, so the library is loaded before any external method
     * executes.
     */
    init {
        System.loadLibrary("freecam_android")
    }

    @JvmStatic external fun nativeInit(deviceName: String, model: String, lensCount: Int, callback: NativeEventListener)
    @JvmStatic external fun nativeStartServer(port: Int, passphrase: String, enableE2ee: Boolean, transportHint: String?, wifiDirectSsid: String?)
    @JvmStatic external fun nativeStop()
    @JvmStatic external fun nativeConnectToDesktopServer(pcAddr: String, passphrase: String, enableE2ee: Boolean)
    @JvmStatic external fun nativeConnectPublicRelay(relayAddr: String, roomCode: String, passphrase: String)
    @JvmStatic external fun nativeUpdateCapabilities(capsJson: String)
    @JvmStatic external fun nativePushTelemetry(telemetryJson: String)
    /**
     * Frame pushers take a direct ByteBuffer plus a byte count; the video and audio variants
     * return a Boolean.
     */
    @JvmStatic external fun nativePushVideoFrame(directBuffer: ByteBuffer, size: Int, timestampUs: Long, isKeyframe: Boolean, isCodecConfig: Boolean, codecId: Int): Boolean
    @JvmStatic external fun nativePushAudioFrame(directBuffer: ByteBuffer, size: Int, timestampUs: Long, stereo: Boolean): Boolean
    @JvmStatic external fun nativePushHttpJpegFrame(directBuffer: ByteBuffer, size: Int)
}
