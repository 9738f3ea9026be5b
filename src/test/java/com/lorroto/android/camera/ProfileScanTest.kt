/*
 * Checks which size and frame-rate profiles CameraCapabilityInspector.scanSupportedProfiles
 * reports for faked camera characteristics. scan builds those characteristics from a stream map
 * and one AE target range, and each test compares the whole returned list, order included.
 */
package com.lorroto.android.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import com.lorroto.android.camera.CameraCapabilityInspector.ScannedProfile
import com.lorroto.android.streamMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class ProfileScanTest {
    /**
     * The single AE range starts at 15 fps, so aeMaxFps alone sets the AE ceiling; a null map
     * leaves the stream configuration key unset.
     */
    private fun scan(map: StreamConfigurationMap?, aeMaxFps: Int = 60): List<ScannedProfile> {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, aeMaxFps)))
        if (map != null) shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        return CameraCapabilityInspector.scanSupportedProfiles(chars)
    }

    @Test fun profilesKeepThePreferredSizesAndTheFpsTiersBothEndsReach() {
        // Each triple's last value is a minimum frame duration in nanoseconds: 33_333_333 gives 30
        // fps, 16_666_667 gives 60 and 8_333_333 gives 120.
        val profiles = scan(
            streamMap(
                Triple(4000, 3000, 33_333_333L), // not a preferred size
                Triple(640, 480, 33_333_333L), // 30 fps at most
                Triple(1280, 720, 8_333_333L), // 120 fps in the map, above the AE ranges' 60
                Triple(1920, 1080, 16_666_667L),
                Triple(2560, 1440, 33_333_333L), // 60 fps only in a high-speed session, though the AE ranges reach it
                highSpeed = arrayOf(HighSpeedVideoConfiguration(1280, 720, 120, 120, 4), HighSpeedVideoConfiguration(2560, 1440, 30, 120, 4)),
            ),
        )

        // Sizes run by area, largest first, each with its tiers from fastest down. The flag is
        // true only where a high-speed configuration alone reaches the tier, as 1280x720 at 120
        // (the map allows 120 but the AE cap is 60) or 2560x1440 at 60 (the map stops at 30).
        assertEquals(
            listOf(
                ScannedProfile(2560, 1440, 120, true), ScannedProfile(2560, 1440, 60, true), ScannedProfile(2560, 1440, 30, false),
                ScannedProfile(2560, 1440, 24, false),
                ScannedProfile(1920, 1080, 60, false), ScannedProfile(1920, 1080, 30, false), ScannedProfile(1920, 1080, 24, false),
                ScannedProfile(1280, 720, 120, true), ScannedProfile(1280, 720, 60, false), ScannedProfile(1280, 720, 30, false),
                ScannedProfile(1280, 720, 24, false),
                ScannedProfile(640, 480, 30, false), ScannedProfile(640, 480, 24, false),
            ),
            profiles,
        )
    }

    /**
     * No map, a map with only a non-preferred size, and an AE cap of 20 below the 24 tier each
     * give the same single fallback.
     */
    @Test fun withoutATrustworthySizeTheFallbackProfileIsReported() {
        val fallback = listOf(ScannedProfile(1280, 720, 30, false))
        assertEquals(fallback, scan(null))
        assertEquals(fallback, scan(streamMap(Triple(4000, 3000, 33_333_333L))))
        // A sensor whose AE loop stays below 24 fps reaches no tier at all.
        assertEquals(fallback, scan(streamMap(Triple(1280, 720, 33_333_333L)), aeMaxFps = 20))
    }
}
