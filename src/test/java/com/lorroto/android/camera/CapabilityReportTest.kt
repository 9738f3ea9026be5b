/*
 * Builds a Camera2Engine directly, without launching the app, and reads the capabilities JSON that
 * publishCapabilities hands to ShadowRustNativeBridge. It checks the single camera entry and the
 * default active state.
 */
package com.lorroto.android.camera

import android.hardware.camera2.CameraCharacteristics
import com.lorroto.android.AppTest
import com.lorroto.android.addCamera
import com.lorroto.android.context
import com.lorroto.android.stubs.ShadowRustNativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapabilityReportTest : AppTest() {
    /** Job 10: the report handed to the native core lists the camera and the active state. */
    @Test fun publishedCapabilitiesListTheCameraAndActiveState() {
        addCamera("1") { set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT) }

        // The return value is the number of cameras listed, one here.
        val count = Camera2Engine(context).publishCapabilities()

        assertEquals(1, count)
        val caps = JSONObject(ShadowRustNativeBridge.capabilitiesJson!!)
        val camera = caps.getJSONArray("cameras").getJSONObject(0)
        assertEquals("1", camera.getString("camera_id"))
        assertEquals("front", camera.getString("facing"))
        // Front facing gives this label prefix; the rest of the label is not checked.
        assertTrue(camera.getString("label").startsWith("Front ("))
        val profile = camera.getJSONArray("supported_profiles").getJSONObject(0)
        // addCamera given no sizes yields 1280x720, the one profile listed.
        assertEquals(1280, profile.getInt("width"))
        assertEquals(720, profile.getInt("height"))
        // With no command sent, the active codec is h264.
        assertEquals("h264", caps.getJSONObject("active_state").getString("codec"))
    }
}
