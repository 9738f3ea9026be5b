/*
 * Stand-ins for the phone's hardware, which this repo can't have, registered in
 * robolectric.properties for every run, where Robolectric's own shadows keep nothing a test can
 * look at: the capture session's repeating request and callback, the encoder's input surface (a
 * native call Robolectric leaves returning null), and the Wi-Fi P2P group that the device makes or
 * refuses.
 */
package com.lorroto.android.stubs

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = request
        lastSession = session
        lastCallback = callback
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        closed.incrementAndGet()
        super.close()
    }

    companion object {
        @Volatile var repeating: CaptureRequest? = null
        @Volatile var lastSession: CameraCaptureSession? = null
        @Volatile var lastCallback: CameraCaptureSession.CaptureCallback? = null
        val closed = AtomicInteger()

        fun reset() {
            repeating = null
            lastSession = null
            lastCallback = null
            closed.set(0)
        }
    }
}

@Implements(MediaCodec::class)
class EncoderWithInputSurface : ShadowMediaCodec() {
    @RealObject lateinit var codec: MediaCodec

    /**
     * The real MediaCodec.createInputSurface throws IllegalStateException unless it is called
     * after configure and before start, and the real Surface feeds the encoder. This stub checks
     * neither call order and returns a Surface over a detached SurfaceTexture, so frames drawn to
     * it never reach the codec.
     */
    @Implementation
    fun createInputSurface(): Surface = Surface(SurfaceTexture(false)).also {
        inputSurface = it
        encoder = codec
    }

    companion object {
        @Volatile var inputSurface: Surface? = null
        @Volatile var encoder: MediaCodec? = null
    }
}

@Implements(WifiP2pManager::class)
class P2pDevice : ShadowWifiP2pManager() {
    @Implementation
    override fun createGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        val reason = refusal ?: return super.createGroup(channel, listener)
        Handler(Looper.getMainLooper()).post { listener?.onFailure(reason) }
    }

    @Implementation
    override fun requestGroupInfo(channel: WifiP2pManager.Channel, listener: WifiP2pManager.GroupInfoListener?) {
        Handler(Looper.getMainLooper()).post { listener?.onGroupInfoAvailable(group) }
    }

    companion object {
        @Volatile var group: WifiP2pGroup? = null
        @Volatile var refusal: Int? = null
    }
}
