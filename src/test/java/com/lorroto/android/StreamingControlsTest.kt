/*
 * Works the screen as a user would, typing into fields and clicking labelled controls through the
 * Compose semantics tree. It checks the service that starts or stops, the status texts and the
 * state handed to the native core. Network conditions are set up before launch through
 * Robolectric's Wi-Fi shadows, and through P2pDevice for Wi-Fi Direct groups and refusals. Native
 * events are played through the desktop listener.
 */
package com.lorroto.android

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.view.TextureView
import com.lorroto.android.service.StreamingForegroundService
import com.lorroto.android.stubs.P2pDevice
import com.lorroto.android.stubs.RecordingCaptureSession
import com.lorroto.android.stubs.ShadowRustNativeBridge
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class StreamingControlsTest : AppTest() {
    /** Job 2: hosting on the local network starts the service and the server, then shows the addresses. */
    @Test fun hostingLocallyStartsServiceAndServerAndShowsAddresses() {
        // The shadowed Wi-Fi connection reports this address, which the screen shows once hosting
        // starts.
        val wifiInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.5")) }
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        val app = launchApp().get()

        app.type("Port", "9000")
        app.click("Start")

        // Start must launch the foreground service.
        assertEquals(StreamingForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // E2EE is on by default; the connect test turns it off with one click.
        assertTrue(app.screenShows("Waiting for a desktop on port 9000, E2EE on"))
        assertTrue(app.screenShows("Wi-Fi IP 127.0.0.5"))
    }

    /** Android would recreate the screen on a turn, and its onDestroy would stop the stream. */
    @Test fun turningThePhoneKeepsTheStreamAndTheScreen() {
        val controller = launchApp()
        val app = controller.get()
        app.click("Start")

        // The landscape qualifier plus configurationChange plays a rotation.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        settle()

        // The same activity instance survives and no service stop is recorded; port 8787 shows
        // because no port was typed.
        assertSame(app, controller.get())
        assertTrue(app.screenShows("Waiting for a desktop on port 8787"))
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test fun startRefusesABadPortOrAMissingAddressAndStartsNothing() {
        val app = launchApp().get()

        // A letter in the port is rejected before anything starts.
        app.type("Port", "90a0")
        app.click("Start")
        assertTrue(app.screenShows("Port must be a number"))

        // Connect mode with no desktop address.
        app.click("Connect to a desktop")
        app.click("Start")
        assertTrue(app.screenShows("Enter the desktop address"))

        // Relay mode with an address but no room code.
        app.click("Connect through the public relay")
        app.type("Relay address", "relay.example.net:443")
        app.click("Start")
        assertTrue(app.screenShows("Enter the relay address and room code"))

        // None of the three attempts started the service, and the status stays at Ready.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(app.screenShows("Ready: "))
    }

    /** Job 3: the group's SSID and passphrase show, and the server hosts on it. */
    @Test fun hostingOverWifiDirectShowsTheGroupAndHandsItsSsidToTheServer() {
        // This is the group that P2pDevice hands back when the app creates one.
        P2pDevice.group = WifiP2pGroup().apply {
            networkName = "DIRECT-pc-PirateCam"
            passphrase = "p2pSecret"
        }
        val app = launchApp().get()

        app.click("Host over Wi-Fi Direct")
        app.click("Start")

        assertTrue(app.screenShows("Wi-Fi Direct network DIRECT-pc-PirateCam, passphrase p2pSecret"))
        // The server is given the group's SSID along with the wifi_direct transport.
        assertTrue(app.screenShows("Waiting for a desktop on port 8787 over wifi_direct DIRECT-pc-PirateCam"))
    }

    @Test fun aWifiDirectGroupThatCannotBeCreatedShowsWhyAndHostsNothing() {
        // BUSY shows as code 2 in the message.
        P2pDevice.refusal = WifiP2pManager.BUSY
        val app = launchApp().get()

        app.click("Host over Wi-Fi Direct")
        app.click("Start")

        assertTrue(app.screenShows("Failed to create Wi-Fi Direct group (code 2)"))
        // No hosting status appears, and Start is still offered.
        assertFalse(app.screenShows("Waiting for a desktop"))
        assertTrue(app.screenShows("Start"))
    }

    /** Job 4. */
    @Test fun connectingToADesktopHandsItTheAddressAndE2eeChoice() {
        val app = launchApp().get()

        app.click("Connect to a desktop")
        app.type("Desktop address", "studio-pc.local:7000")
        // Toggles E2EE from its default on to off.
        app.click("E2EE")
        app.click("Start")

        assertTrue(app.screenShows("Connecting to studio-pc.local:7000, E2EE off"))
    }

    /** Job 5. */
    @Test fun connectingThroughTheRelayJoinsTheRoom() {
        val app = launchApp().get()

        app.click("Connect through the public relay")
        app.type("Relay address", "relay.example.net:443")
        app.type("Room code", "ROOM42")
        app.click("Start")

        assertTrue(app.screenShows("Joining room ROOM42 at relay.example.net:443"))
    }

    /** Job 6: Stop ends the native stream, the camera and the service. */
    @Test fun stopEndsTheStreamTheCameraAndTheService() {
        addCamera("0")
        val app = launchApp().get()
        app.click("Start")
        // Demanding stills opens the camera, so Stop has a session to close.
        desktop.onNativeCameraDemandChanged(false, true)
        waitUntil("the camera is capturing") { RecordingCaptureSession.repeating != null }

        app.click("Stop")

        assertTrue(app.screenShows("Stopped"))
        waitUntil("the camera is closed") { RecordingCaptureSession.closed.get() > 0 }
        assertEquals(StreamingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** Job 7: a status from any thread reaches the screen. */
    @Test fun statusFromTheNativeCoreShowsOnTheScreen() {
        val app = launchApp().get()

        // The thread is joined, so the wait below covers only the hop to the main thread.
        thread { desktop.onNativeStatusChanged("Desktop studio-pc joined", true) }.join()

        waitUntil("the status shows") { app.screenShows("Desktop studio-pc joined") }
        // The true flag passed above shows as Connected.
        assertTrue(app.screenShows("Connected"))
    }

    /** Job 13: the preview surface joins the capture session, and the view takes the sensor's aspect. */
    @Test fun localPreviewShowsTheCameraInTheSensorsAspect() {
        // With a sensor orientation of 90, a 1280x720 frame stands upright as 720 wide by 1280
        // tall.
        addCamera("0") { set(CameraCharacteristics.SENSOR_ORIENTATION, 90) }
        val app = launchApp().get()

        app.click("Local preview")
        val view = app.window.decorView.find(TextureView::class.java)!!
        // Robolectric draws no window surface, so the test hands the view its texture as Android would.
        val texture = SurfaceTexture(false)
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1280, 720)

        waitUntil("the preview is a target of the capture session") {
            // The identity check shows that the preview surface is built from the texture handed
            // in.
            RecordingCaptureSession.repeating?.targets?.any { shadowOf(it).surfaceTexture === texture } == true
        }
        // layOut runs inside the loop because Compose lays out only when asked; 1280/720 is about
        // 1.78, and the view must match it to within 0.02.
        waitUntil("the view takes the sensor's upright aspect") { app.layOut(); abs(view.height.toFloat() / view.width - 1280f / 720f) < 0.02f }
    }

    /** Job 14. */
    @Test fun switchCameraMovesToTheNextLens() {
        addCamera("0")
        addCamera("1")
        val app = launchApp().get()

        // With two cameras, switching from 0 moves to 1, and both the screen label and the active
        // state show it.
        app.click("Switch camera")

        assertTrue(app.screenShows("Camera 1"))
        val active = JSONObject(ShadowRustNativeBridge.capabilitiesJson!!).getJSONObject("active_state")
        assertEquals("1", active.getString("camera_id"))
    }
}
