package com.lorroto.android.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import android.util.Range
import android.util.Size
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Builds the device capabilities JSON payload. Uses the Camera2 CameraCharacteristics API
 * to report per-camera capabilities, and MediaCodecList to report the available encoders.
 */
object CameraCapabilityInspector {

    /**
     * Returns the JSON text and the number of camera entries, which counts logical and physical
     * entries together.
     */
    fun buildCapabilitiesJson(context: Context, activeState: JSONObject): Pair<String, Int> {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        val camerasArray = JSONArray()
        // Cameras whose characteristics cannot be read are skipped.
        for (logicalId in cameraManager.cameraIdList) {
            val logicalChars = runCatching { cameraManager.getCameraCharacteristics(logicalId) }.getOrNull() ?: continue
            
            // 1. Report the logical camera itself
            camerasArray.put(inspectSingleCamera(logicalId, null, logicalChars))

            // 2. Report Physical sub-cameras if present (Android 9+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val physicalIds = logicalChars.physicalCameraIds
                // Physical sub-cameras are listed only when there are two or more. Each entry
                // keeps its logical id next to the physical id.
                if (physicalIds.size > 1) {
                    for (physId in physicalIds) {
                        // An unreadable physical camera is skipped, and its logical entry stays in
                        // the output.
                        val physChars = runCatching { cameraManager.getCameraCharacteristics(physId) }.getOrNull() ?: continue
                        camerasArray.put(inspectSingleCamera(logicalId, physId, physChars))
                    }
                }
            }
        }

        val supportedCodecs = JSONArray().apply {
            // H.264 is listed if any encoder exists, software included. H.265 needs a hardware
            // encoder. MJPEG is always listed.
            if (hasHardwareEncoder("video/avc") || hasAnyEncoder("video/avc")) {
                put("h264")
            }
            if (hasHardwareEncoder("video/hevc")) {
                put("h265")
            }
            put("mjpeg")
            Log.i("PirateCamScan", "HW supported codecs=$this")
        }

        val root = JSONObject().apply {
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("app_version", "0.1.0")
            put("supported_codecs", supportedCodecs)
            put("supports_audio", true)
            put("audio_sample_rate", 48000)
            put("audio_channels", 1)
            put("cameras", camerasArray)
            put("active_state", activeState)
        }
        return Pair(root.toString(), camerasArray.length())
    }

    private fun inspectSingleCamera(logicalId: String, physicalId: String?, chars: CameraCharacteristics): JSONObject {
        // A missing LENS_FACING value is treated as a back camera.
        val facingCode = chars.get(CameraCharacteristics.LENS_FACING)
            ?: CameraCharacteristics.LENS_FACING_BACK
        val facing = when (facingCode) {
            CameraCharacteristics.LENS_FACING_FRONT -> "front"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
            else -> "back"
        }

        val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        // Only the first listed focal length and aperture are used. Defaults apply when the key is
        // absent or empty.
        val focalLengthMm = focalLengths?.firstOrNull() ?: 4.5f
        val apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
        val aperture = apertures?.firstOrNull() ?: 2.0f
        val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

        // Report ZOOM_RATIO_RANGE on API 30+, SCALER_AVAILABLE_MAX_DIGITAL_ZOOM on older.
        val minZoom: Float
        val maxZoom: Float
        // On API 30+ the zoom ratio range may start below 1.0. Older devices only report a maximum
        // digital zoom, so the minimum is 1.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val zr = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            minZoom = zr?.lower ?: 1.0f
            maxZoom = zr?.upper ?: 4.0f
        } else {
            minZoom = 1.0f
            maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 4.0f
        }

        val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
        val supportsManual = capabilities.contains(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
        )

        // ISO / sensitivity range
        val sensitivityRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val isoMin = sensitivityRange?.lower ?: 100
        val isoMax = sensitivityRange?.upper ?: 3200

        // Exposure time range (nanoseconds)
        val exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val exposureTimeMinNs = exposureRange?.lower ?: 125_000L
        val exposureTimeMaxNs = exposureRange?.upper ?: 500_000_000L

        // Exposure compensation
        val evRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        // The compensation step is a fraction, for example 1/3 becomes 0.333. ev_min and ev_max
        // below are counted in these steps, not in EV.
        val evStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 0.333f

        // Minimum focus distance in diopters (0.0 = infinity / fixed focus)
        val minFocusDiopters = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f

        // Flash / torch
        val hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
        // Torch strength levels exist from API 33. With a flash but no reported level it is 1, and
        // without a flash it is 0.
        val maxTorchStrength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && hasFlash) {
            chars.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
        } else if (hasFlash) 1 else 0

        val stabilizationModes = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION) ?: intArrayOf()
        val supportsOis = stabilizationModes.contains(CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON)

        val videoStabilizationModes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: intArrayOf()
        val supportsEis = videoStabilizationModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON)

        val supportsHdr10 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT)
        } else false

        val profilesArray = JSONArray()
        // camTag is used only in the scan log line.
        val camTag = if (physicalId != null) "$logicalId/$physicalId" else logicalId
        
        // Scan H.264 as the primary encoding codec
        scanSupportedProfiles(chars, mime = "video/avc", camTag = camTag).forEach { prof ->
            profilesArray.put(JSONObject().apply {
                put("width", prof.width)
                put("height", prof.height)
                put("max_fps", prof.maxFps)
                put("high_speed", prof.highSpeed)
            })
        }

        // Front-facing wins first. The focal-length thresholds apply only to physical cameras, for
        // example a 2.2 mm physical lens is labelled "Back Ultra-Wide".
        val lensKindTag = when {
            facing == "front" -> "Front"
            physicalId != null && focalLengthMm < 2.6f -> "Back Ultra-Wide"
            physicalId != null && focalLengthMm > 6.5f -> "Back Telephoto"
            physicalId != null -> "Back Physical #$physicalId"
            else -> "Back Logical #$logicalId"
        }
        // For example "Back Telephoto (7.0mm f/2.4)". String.format uses the default locale for
        // the decimal separator.
        val label = "$lensKindTag (${String.format("%.1f", focalLengthMm)}mm f/${String.format("%.1f", aperture)})"

        return JSONObject().apply {
            put("camera_id", logicalId)
            // Logical entries carry an explicit JSON null, so the key is always present.
            put("physical_id", physicalId ?: JSONObject.NULL)
            put("label", label)
            put("facing", facing)
            put("focal_length_mm", focalLengthMm)
            put("aperture", aperture)
            put("sensor_orientation_deg", orientation)
            put("min_zoom_ratio", minZoom)
            put("max_zoom_ratio", maxZoom)
            put("supports_manual_sensor", supportsManual)
            put("iso_min", isoMin)
            put("iso_max", isoMax)
            put("exposure_time_min_ns", exposureTimeMinNs)
            put("exposure_time_max_ns", exposureTimeMaxNs)
            put("ev_min", evRange?.lower ?: -12)
            put("ev_max", evRange?.upper ?: 12)
            put("ev_step", evStep)
            put("min_focus_distance_diopters", minFocusDiopters)
            put("has_flash", hasFlash)
            put("max_torch_strength", maxTorchStrength)
            put("supports_ois", supportsOis)
            put("supports_eis", supportsEis)
            put("supports_hdr10", supportsHdr10)
            put("supported_profiles", profilesArray)
        }
    }

    /** A resolution + maximum safe frame rate supported by both the sensor and the encoder. */
    data class ScannedProfile(val width: Int, val height: Int, val maxFps: Int, val highSpeed: Boolean)

    /**
     * Returns the list of resolution/fps profiles the given camera can actually deliver.
     *
     * We cross-reference three sources:
     *   1. [StreamConfigurationMap.getOutputSizes] — which sizes the sensor can produce
     *      for MediaCodec surfaces, and their minimum frame durations.
     *   2. [CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES] — the fps ranges
     *      the AE loop can actually hit.
     *   3. [StreamConfigurationMap.getHighSpeedVideoSizes] — the high-speed capture
     *      sizes and their allowed fps ranges (constrained-high-speed sessions).
     * And we ask the [mime] video encoder via [findBestEncoderVideoCaps] which sizes
     * and rates it can encode. A profile is only reported when BOTH ends agree.
     */
    fun scanSupportedProfiles(
        chars: CameraCharacteristics,
        mime: String = "video/avc",
        camTag: String = "active"
    ): List<ScannedProfile> {
        val out = mutableListOf<ScannedProfile>()
        val seen = HashSet<String>()
        val configMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val encoderCaps = findBestEncoderVideoCaps(mime)

        if (configMap != null) {
            val yuvSizes = configMap.getOutputSizes(MediaCodec::class.java) ?: emptyArray()
            // Any failure here is treated as having no high-speed sizes.
            val hsSizes = runCatching { configMap.getHighSpeedVideoSizes() }.getOrElse { emptyArray<Size>() }

            val regularFpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: emptyArray<Range<Int>>()
            val regularMaxFps = regularFpsRanges.maxOfOrNull { it.upper } ?: 30

            // Only these five sizes are ever reported, in this order. Other sensor sizes are
            // ignored.
            val preferredSizes = listOf(
                3840 to 2160, 2560 to 1440, 1920 to 1080, 1280 to 720, 640 to 480,
            )

            for ((w, h) in preferredSizes) {
                val sensorSize = yuvSizes.firstOrNull { it.width == w && it.height == h } ?: continue
                // A null encoderCaps or a failed capability query lets the size through. The
                // encoder check only removes sizes the encoder explicitly rejects.
                if (encoderCaps != null && runCatching { encoderCaps.isSizeSupported(w, h) }.getOrDefault(true).not()) {
                    continue
                }

                // Max fps from the stream-config minimum frame duration, capped at 120.
                val minDurationNs = configMap.getOutputMinFrameDuration(MediaCodec::class.java, sensorSize)
                // Minimum frame duration converted to fps, then capped at 120. For example,
                // 16_666_667 ns gives 60, 8_333_333 ns gives 120, and 100_000_000 ns (10 fps)
                // stays 10, below every tier. A non-positive duration counts as 30.
                val mapMaxFps = if (minDurationNs > 0) {
                    (1_000_000_000.0 / minDurationNs).roundToInt().coerceAtMost(120)
                } else 30

                // High-speed (constrained) fps ceiling for this size, if any.
                val hsMaxFps = hsSizes.firstOrNull { it.width == w && it.height == h }?.let { hsSize ->
                    runCatching {
                        // A failed lookup or an empty range list gives 0, meaning no high-speed
                        // ceiling for this size.
                        configMap.getHighSpeedVideoFpsRangesFor(hsSize).maxOfOrNull { it.upper }
                    }.getOrNull() ?: 0
                } ?: 0

                // Rates are tried from highest to lowest, so each size's profiles appear in
                // descending fps order.
                for (targetFps in listOf(120, 60, 30, 24)) {
                    val sensorOk = when {
                        // The 30 fps tier accepts a map value of 29, for example 34_000_000 ns
                        // rounds to 29.
                        targetFps <= 24 -> regularMaxFps >= 24 && mapMaxFps >= 24
                        targetFps <= 30 -> regularMaxFps >= 30 && mapMaxFps >= 29
                        else ->
                            (regularMaxFps >= targetFps && mapMaxFps >= targetFps) || hsMaxFps >= targetFps
                    }
                    if (!sensorOk) continue

                    // Encoder must accept this size AND fps.
                    val encoderOk = if (encoderCaps != null) {
                        runCatching { encoderCaps.areSizeAndRateSupported(w, h, targetFps.toDouble()) }.getOrDefault(true)
                    } else true
                    if (!encoderOk) continue

                    // The key stops the same size and fps from being added twice to the result.
                    val key = "${w}x${h}@$targetFps"
                    if (seen.add(key)) {
                        // highSpeed is set only when the AE ranges or this size's frame duration
                        // cannot reach targetFps but the high-speed ranges can, so the client
                        // knows a constrained session is needed.
                        out.add(ScannedProfile(w, h, targetFps, highSpeed = targetFps > 30 && hsMaxFps >= targetFps && (regularMaxFps < targetFps || mapMaxFps < targetFps)))
                    }
                }
            }
        }

        // Absolute last resort when the platform reported nothing trustworthy.
        if (out.isEmpty()) out.add(ScannedProfile(1280, 720, 30, highSpeed = false))
        Log.i("PirateCamScan", "cam=$camTag mime=$mime profiles=${out.joinToString { "${it.width}x${it.height}@${it.maxFps}" }}")
        return out
    }

    /**
     * Returns the [MediaCodecInfo.VideoCapabilities] of the best available encoder for [mime].
     * Prefers hardware (non-OMX.google / non-c2.android software) encoders.
     * Returns null if no suitable encoder is found.
     */
    private fun findBestEncoderVideoCaps(mime: String): MediaCodecInfo.VideoCapabilities? {
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        val candidates = list.codecInfos
            .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }

        // From API 29 isSoftwareOnly decides. Before that, the platform software codec name
        // prefixes mark an encoder as software.
        val hwPreferred = candidates.firstOrNull { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) !info.isSoftwareOnly
            else !(info.name.startsWith("OMX.google.", ignoreCase = true) || info.name.startsWith("c2.android.", ignoreCase = true))
        }
        // Falls back to the first software encoder. It returns null only when no encoder handles
        // mime, and then scanSupportedProfiles skips encoder checks.
        val best = hwPreferred ?: candidates.firstOrNull() ?: return null
        val type = best.supportedTypes.firstOrNull { it.equals(mime, ignoreCase = true) } ?: return null
        return runCatching { best.getCapabilitiesForType(type).videoCapabilities }.getOrNull()
    }

    private fun hasHardwareEncoder(mime: String): Boolean {
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        return list.codecInfos.any { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) } &&
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) !info.isSoftwareOnly
                else !(info.name.startsWith("OMX.google.", ignoreCase = true) || info.name.startsWith("c2.android.", ignoreCase = true))
        }
    }

    private fun hasAnyEncoder(mime: String): Boolean {
        val list = MediaCodecList(MediaCodecList.ALL_CODECS)
        return list.codecInfos.any { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
    }
}
