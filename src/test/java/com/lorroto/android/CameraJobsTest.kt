/*
 * Drives the camera pipeline as the desktop would, through the listener that
 * ShadowRustNativeBridge holds, and checks what reaches the repeating capture request, the encoder
 * and the native core. Each test adds a camera, launches the app, raises demand with
 * onNativeCameraDemandChanged and then waits in real time, because the camera, encoder and audio
 * work runs on the app's own threads. Frames are pushed into the newest encoder by hand, and
 * capture results are handed to the recorded callback, because Robolectric produces neither.
 */
package com.lorroto.android

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.BatteryManager
import android.util.Range
import android.util.Size
import com.lorroto.android.stubs.EncoderWithInputSurface
import com.lorroto.android.stubs.RecordingCaptureSession
import com.lorroto.android.stubs.ShadowRustNativeBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest : AppTest() {
    /**
     * Null until the app has set a repeating request on a session, so most tests wait for it
     * before sending commands.
     */
    private val request get() = RecordingCaptureSession.repeating
    private val targets get() = request?.targets.orEmpty().toSet()
    /**
     * Parsed again on each read, so it always reflects the last capabilities report the app
     * published.
     */
    private val activeState get() = JSONObject(ShadowRustNativeBridge.capabilitiesJson!!).getJSONObject("active_state")

    /** An H.264 and an H.265 encoder that copy what they are given, as a hardware codec would encode it. */
    @Before fun addEncoders() {
        // The lambda copies each input buffer unchanged into the output, so each 1000-byte frame
        // from encodeFrame comes out as 1000 encoded bytes.
        val copy = ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, copy)
    }

    /**
     * Plays the camera feeding the encoder's surface: one frame in, one encoded buffer out. Each try
     * takes the newest encoder, as a codec switch releases the old one before the next is made.
     */
    private fun encodeFrame(flags: Int = 0) {
        // Any failure, such as no encoder yet or no free input buffer, counts as not yet, and the
        // attempt repeats until the five-second limit of waitUntil.
        waitUntil("the encoder takes a frame") {
            runCatching {
                val encoder = EncoderWithInputSurface.encoder!!
                encoder.getInputBuffer(0)!!.put(ByteArray(1000))
                // The presentation time is in microseconds, hence nanoTime divided by 1000.
                encoder.queueInputBuffer(0, 0, 1000, System.nanoTime() / 1000, flags)
            }.isSuccess
        }
    }

    private fun command(json: String) = desktop.onNativeCameraCommand(json)

    /** Job 8. */
    @Test fun demandOpensTheCameraWithTheOutputsEachConsumerNeeds() {
        addCamera("0")
        launchApp()

        // Across these tests, (true, false) yields the encoder surface alone, (true, true) adds a
        // JPEG reader, (false, true) captures without an encoder and (false, false) closes the
        // camera.
        desktop.onNativeCameraDemandChanged(true, false)
        // The elvis return keeps the check false while no encoder surface exists, instead of
        // comparing against a set holding null.
        waitUntil("the encoder's surface is the capture target") { targets == setOf(EncoderWithInputSurface.inputSurface ?: return@waitUntil false) }
        encodeFrame(MediaCodec.BUFFER_FLAG_KEY_FRAME)
        waitUntil("an H.264 key frame reaches the native core") { ShadowRustNativeBridge.videoFrames.get() == 1L }
        // H.264 arrives as codec id 0, and the key-frame flag given to encodeFrame comes through
        // as a key frame.
        assertEquals(0, ShadowRustNativeBridge.lastVideoCodecId)
        assertTrue(ShadowRustNativeBridge.lastVideoKeyframe)

        command("""{"cmd":"set_stream_profile","codec":"h265"}""")
        waitUntil("an H.265 frame reaches the native core") {
            // A codec switch replaces the encoder, so a frame is pushed only once the new
            // encoder's surface is a target and only until codec id 1 (H.265) is seen.
            if (EncoderWithInputSurface.inputSurface in targets && ShadowRustNativeBridge.lastVideoCodecId != 1) encodeFrame()
            ShadowRustNativeBridge.lastVideoCodecId == 1
        }

        desktop.onNativeCameraDemandChanged(true, true)
        // Two targets means the encoder surface plus a reader for stills.
        waitUntil("a JPEG reader joins the encoder") { targets.size == 2 && EncoderWithInputSurface.inputSurface in targets }
        // This is the quality the request carries while the encoder streams and stills are also
        // demanded.
        assertEquals(82.toByte(), request!!.get(CaptureRequest.JPEG_QUALITY))

        command("""{"cmd":"set_stream_profile","codec":"mjpeg"}""")
        desktop.onNativeCameraDemandChanged(true, false)
        // With MJPEG the encoder surface leaves the request and a single reader remains.
        waitUntil("a JPEG reader alone carries MJPEG video") { targets.size == 1 && EncoderWithInputSurface.inputSurface !in targets }
        // 10000 kbps gives MJPEG quality 10000 / 400 + 55.
        assertEquals(80.toByte(), request!!.get(CaptureRequest.JPEG_QUALITY))
        // Robolectric's ImageReader hands over images without planes, so JPEG frames stop at the reader.

        desktop.onNativeCameraDemandChanged(false, false)
        // The session's close counter shows that dropping both demands tears the camera down.
        waitUntil("the camera is closed") { RecordingCaptureSession.closed.get() > 0 }
    }

    /** Job 8: 60 fps that this size reaches only at high speed takes a high-speed range, though the AE ranges reach 60. */
    @Test fun aRateTheSizeReachesOnlyAtHighSpeedTakesTheHighSpeedRange() {
        // The normal map lists 1280x720 at a minimum frame duration of 33,333,333 ns, about 30
        // fps, while the high-speed configuration covers 30 to 120 fps at the same size.
        addCamera("0") {
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 60)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(Triple(1280, 720, 33_333_333L), highSpeed = arrayOf(HighSpeedVideoConfiguration(1280, 720, 30, 120, 4))))
        }
        launchApp()
        desktop.onNativeCameraDemandChanged(true, false)
        waitUntil("the camera captures") { request != null }
        // The request takes the high-speed range, not the (15, 60) AE range.
        assertEquals(Range(30, 120), request!!.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))
    }

    /** Job 9: commands reach the repeating capture request. */
    @Test fun cameraCommandsReachTheRepeatingRequest() {
        addCamera("0") {
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        }
        launchApp()
        // Demanding stills alone opens the camera, so commands can be checked without an encoder.
        desktop.onNativeCameraDemandChanged(false, true)
        waitUntil("the camera captures") { request != null }

        // Zoom starts at 1x, so a step of 1.5 gives 2.5.
        command("""{"cmd":"step_zoom","delta":1.5}""")
        waitUntil("zoom steps up from 1x") { request!!.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 2.5f }
        // These commands are not awaited one by one; the test waits for the torch, sent last, and
        // then reads the earlier values from that same request.
        command("""{"cmd":"set_zoom","ratio":20}""")
        command("""{"cmd":"set_manual_exposure","iso":800,"exposure_time_ns":10000000}""")
        command("""{"cmd":"set_manual_focus","diopters":25}""")
        command("""{"cmd":"set_white_balance","mode":"manual_kelvin","kelvin":5500}""")
        command("""{"cmd":"set_stabilization","mode":"electronic"}""")
        command("""{"cmd":"set_torch","enabled":true}""")
        waitUntil("the torch is on") { request!!.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_TORCH }

        val r = request!!
        // A ratio of 20 is clamped to the top of the zoom range, 8.
        assertEquals(8f, r.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, r.get(CaptureRequest.CONTROL_AE_MODE))
        assertEquals(800, r.get(CaptureRequest.SENSOR_SENSITIVITY))
        // 25 diopters is clamped to the lens's minimum focus distance of 10.
        assertEquals(10f, r.get(CaptureRequest.LENS_FOCUS_DISTANCE))
        assertEquals(CameraMetadata.CONTROL_AWB_MODE_OFF, r.get(CaptureRequest.CONTROL_AWB_MODE))
        // Manual Kelvin turns AWB off and sets colour gains; only the blue gain is checked, to
        // within 0.01.
        assertEquals(1.74f, r.get(CaptureRequest.COLOR_CORRECTION_GAINS)!!.blue, 0.01f)
        // Electronic stabilisation turns video stabilisation on and optical stabilisation off.
        assertEquals(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON, r.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE))
        assertEquals(CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF, r.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE))
    }

    /** Job 9: profile, bitrate and camera choice reach the active state that the capabilities report carries. */
    @Test fun profileBitrateAndCameraCommandsReachTheActiveState() {
        // Camera 0 offers 1920x1080 (2,073,600 px) and 1280x720 (921,600 px).
        addCamera("0", Size(1920, 1080), Size(1280, 720))
        addCamera("1")
        launchApp()
        desktop.onNativeCameraDemandChanged(true, false)
        waitUntil("the camera captures") { request != null }

        // 1600x900 is no profile of this camera: the largest one below it in pixels is taken.
        command("""{"cmd":"set_stream_profile","width":1600,"height":900,"fps":200}""")
        // 50 kbps is below the floor and is reported as 250.
        command("""{"cmd":"set_bitrate","bitrate_kbps":50}""")
        waitUntil("the bitrate is held to its floor") { activeState.getInt("bitrate_kbps") == 250 }
        // 1600x900 is 1,440,000 px; 1920x1080 exceeds that, so 1280x720 is taken, and the
        // requested 200 fps is reported as 120.
        assertEquals(1280, activeState.getInt("width"))
        assertEquals(720, activeState.getInt("height"))
        assertEquals(120, activeState.getInt("fps"))

        // An id the device does not list is ignored, and the camera thread lives on.
        command("""{"cmd":"switch_camera","camera_id":"7"}""")
        // The unknown id 7 must not stop later commands, so this switch to camera 1 still takes
        // effect.
        command("""{"cmd":"switch_camera","camera_id":"1"}""")
        waitUntil("camera 1 is active") { activeState.getString("camera_id") == "1" }
        command("""{"cmd":"cycle_camera"}""")
        // Cycling from camera 1, the last of two, wraps back to 0.
        waitUntil("cycling wraps to camera 0") { activeState.getString("camera_id") == "0" }
    }

    @Test fun malformedOrUnknownCommandsChangeNothing() {
        addCamera("0")
        launchApp()
        desktop.onNativeCameraDemandChanged(false, true)
        waitUntil("the camera captures") { request != null }

        // The closing brace is missing, so the JSON is invalid.
        command("""{"cmd":"set_zoom","ratio":4""")
        // The command name is unknown.
        command("""{"cmd":"zoom_to","ratio":4}""")
        command("""{"cmd":"set_torch","enabled":true}""")
        waitUntil("the last, valid command is applied") { request!!.get(CaptureRequest.FLASH_MODE) == CameraMetadata.FLASH_MODE_TORCH }

        // Zoom is still 1x, so neither bad command changed the request.
        assertEquals(1f, request!!.get(CaptureRequest.CONTROL_ZOOM_RATIO))
    }

    /** Job 11: telemetry from the capture results, at most every 500 ms. */
    @Test fun telemetryReportsFpsBitrateAndBatteryWhileVideoFlows() {
        // A level of 45 on a scale of 50 is the 90 percent asserted below.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        addCamera("0")
        launchApp()
        desktop.onNativeCameraDemandChanged(true, false)
        waitUntil("the encoder's surface is the capture target") { EncoderWithInputSurface.inputSurface in targets }
        // Robolectric's session delivers no capture results, so the test hands them to the app's callback.
        val captured = { RecordingCaptureSession.lastCallback!!.onCaptureCompleted(RecordingCaptureSession.lastSession!!, request!!, org.robolectric.shadows.TotalCaptureResultBuilder.newBuilder().build()) }

        // The first result comes before any frames, so the later report covers the frames sent
        // after it.
        captured()
        // Three frames of 1000 bytes each.
        repeat(3) { encodeFrame() }
        waitUntil("the frames are encoded") { ShadowRustNativeBridge.videoFrames.get() == 3L }
        // This sleep is longer than the 500 ms interval, so the next result publishes a report.
        Thread.sleep(550)
        captured()

        val telemetry = JSONObject(ShadowRustNativeBridge.telemetryJson!!)
        assertTrue(telemetry.getDouble("actual_fps") > 0)
        assertTrue(telemetry.getInt("bitrate_kbps") > 0)
        assertEquals(90, telemetry.getInt("battery_percent"))
        ShadowRustNativeBridge.telemetryJson = null
        // A third result right after a report falls within 500 ms and publishes nothing, so
        // telemetryJson stays null.
        captured()
        assertNull(ShadowRustNativeBridge.telemetryJson)
    }

    /** Job 12: 20 ms chunks flow while video is demanded and audio is enabled. */
    @Test fun audioFollowsVideoDemandAndTheAudioSwitch() {
        // Counts the chunks delivered; it is zero until video is demanded.
        val frames = ShadowRustNativeBridge.audioFrames
        addCamera("0")
        launchApp()
        assertEquals(0L, frames.get())

        desktop.onNativeCameraDemandChanged(true, false)
        waitUntil("audio flows") { frames.get() > 0 }

        command("""{"cmd":"set_audio_enabled","enabled":false}""")
        // Audio counts as stopped when the count does not change across 100 ms.
        waitUntil("audio stops") { frames.get().let { before -> Thread.sleep(100); frames.get() == before } }
        val stopped = frames.get()
        // Each chunk carries 1920 bytes, so the bytes equal 1920 times the chunks.
        assertEquals(1_920L * stopped, ShadowRustNativeBridge.audioBytes.get())

        command("""{"cmd":"set_audio_enabled","enabled":true}""")
        // Re-enabling resumes delivery from the stopped count.
        waitUntil("audio flows again") { frames.get() > stopped }
    }
}
