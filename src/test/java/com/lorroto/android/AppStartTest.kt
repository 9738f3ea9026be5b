/*
 * Launches the app with two cameras and checks the first state that the screen and the native core
 * reach: the permission request, the lens count and the capabilities report. Everything is read
 * back from ShadowRustNativeBridge after launchApp has let the main looper settle.
 */
package com.lorroto.android

import android.Manifest
import com.lorroto.android.stubs.ShadowRustNativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    /** Job 1: the screen, the permissions, nativeInit and the first capabilities report. */
    @Test fun openingTheAppInitialisesTheNativeCoreAndShowsTheScreen() {
        addCamera("0")
        addCamera("1")
        val activity = launchApp().get()

        assertTrue(activity.screenShows("PirateCam"))
        assertTrue(activity.screenShows("Start"))
        // The shadow keeps only the latest request, so both permissions must be asked for in that
        // one request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        assertEquals(2, ShadowRustNativeBridge.lensCount)
        val caps = JSONObject(ShadowRustNativeBridge.capabilitiesJson!!)
        assertEquals(caps.getString("device_name"), ShadowRustNativeBridge.deviceName)
        assertEquals(2, caps.getJSONArray("cameras").length())
    }
}
