/*
 * Runs one Camera2 device and routes its frames to the outputs currently in demand. There are
 * three kinds of output: the input surface of a hardware H.264/H.265 encoder, a JPEG ImageReader
 * whose buffers go to the Rust bridge as MJPEG video and/or throttled HTTP snapshots, and an
 * optional local preview surface. setDemand, handleCommandJson and the preview setter post their
 * work to one camera HandlerThread. Commands either rebuild the whole capture session or re-apply
 * every setting to the shared request builder and reissue the repeating request. The open path is
 * openActiveCamera, then onOpened, then createCaptureSession, then onConfigured, then
 * updateRepeatingRequest; that request's completion callback drives periodic telemetry. stop tears
 * everything down and ends the thread and executor.
 */
package com.lorroto.android.camera

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.RggbChannelVector
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import com.lorroto.android.bridge.RustNativeBridge
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The public settings are plain fields. They are read each time a session is built or the
 * parameters are re-applied, so a direct write takes effect only at the next createCaptureSession
 * or updateRepeatingRequest.
 */
class Camera2Engine(private val context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Supplies the MediaCodec input surface for h264/h265, and its frame, byte and drop counters
     * feed telemetry.
     */
    private val encoder = HardwareVideoEncoder()
    /**
     * Set in onOpened and cleared by closeCameraOnly, onDisconnected and onError; a null value
     * makes createCaptureSession return at once.
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Shared by the repeating request and the one-shot autofocus captures, so any trigger those
     * captures set must be put back to idle before the next repeating request is built.
     */
    private var requestBuilder: CaptureRequest.Builder? = null
    /**
     * Characteristics of physicalId when it resolves, otherwise of cameraId; most size, fps and
     * parameter choices read them.
     */
    private var currentChars: CameraCharacteristics? = null

    /**
     * Created lazily by ensureThread and cleared by stop; commands arriving while it is null are
     * dropped by the null-safe post calls.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null
    /**
     * Receives session state callbacks on API 28 and later; only stop shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Replaced by the first listed id in ensureThread whenever the device does not list it.
     */
    var cameraId: String = "0"
    /**
     * Used only to read characteristics and, in regular sessions on API 28+, as each output's
     * physical camera id; openCamera always opens cameraId.
     */
    var physicalId: String? = null
    /**
     * width and height can be rewritten by sanitizeProfileForActiveCamera and by the encoder
     * fallback, so they reflect what was actually configured.
     */
    var width = 1920
    var height = 1080
    /**
     * Clamped to 24..120 when set through set_stream_profile; a direct write is not clamped.
     */
    var fps = 60
    var codecName = "h264"
    var bitrateKbps = 10000
    var zoomRatio = 1.0f

    /**
     * Only the exact value "manual" turns auto-exposure off; any other string leaves AE on with
     * compensation and lock.
     */
    var exposureMode = "auto"
    var manualIso = 400
    var manualExposureNs = 16666666L
    var evCompensation = 0
    var aeLock = false

    /**
     * Only "manual", "infinity" and "auto" get their own branch in applyAllParametersToBuilder;
     * any other value means continuous-video AF.
     */
    var focusMode = "continuous_video"
    var manualFocusDiopters = 0.0f
    var hdrEnabled = false

    /**
     * Values other than the five presets and "manual_kelvin" fall back to auto white balance with
     * awbLock.
     */
    var wbMode = "auto"
    var manualKelvin = 5500
    var awbLock = false

    /**
     * "optical" and "hybrid" enable OIS; "electronic" and "hybrid" enable EIS, except while a
     * high-speed range is active.
     */
    var stabilization = "optical"
    var torchEnabled = false
    var torchStrength = 1
    var audioEnabled = true

    /**
     * Requested outputs, written only on the camera thread by setDemand; if any of them is true,
     * the camera stays open.
     */
    private var needVideo = false
    private var needHttpJpeg = false
    private var needLocalPreview = false

    private var previewSurface: Surface? = null
    /**
     * Recreated for each session and closed by closeJpegReader before a new one is built.
     */
    private var jpegReader: ImageReader? = null
    /**
     * Wall-clock time of the last HTTP JPEG push, which spaces those pushes at least 45 ms apart.
     */
    private var lastJpegMs = 0L

    /**
     * Counted from the ImageReader callback and read from capture callbacks; both run on the
     * camera handler, and the atomics also allow reads from elsewhere.
     */
    private val mjpegFrames = AtomicLong(0)
    private val mjpegBytes = AtomicLong(0)
    private var lastFrameCount = 0L
    private var lastEncodedBytes = 0L
    /**
     * Zero means no baseline yet; the next telemetry call records counters instead of reporting.
     */
    private var lastTelemetryMs = 0L

    /**
     * What the live session actually carries. setDemand compares these with the desired outputs to
     * decide whether to rebuild, and they also select the JPEG parameters.
     */
    private var activeVideoEnc = false
    private var activeVideoMjpeg = false
    private var activeHttpJpeg = false

    // Streaming output is a direct Camera2 MediaCodec Surface or direct JPEG ImageReader buffer;
    // no GL pacer draws output.
    private var activeTargetFpsRange: Range<Int>? = null
    /**
     * Non-null whenever a high-speed range was chosen, even below API 28 where the session itself
     * stays regular; while set, electronic stabilization is off.
     */
    private var activeHighSpeedRange: Range<Int>? = null
    /**
     * Called on the camera thread with the chosen preview size and sensor orientation, both when a
     * camera is opened and on each session build.
     */
    var onPreviewConfigChanged: ((width: Int, height: Int, sensorOrientation: Int) -> Unit)? = null
    var onAudioToggle: ((enabled: Boolean) -> Unit)? = null

    /**
     * Must run before any post, since it creates the handler the posts go through; it also repairs
     * cameraId on every call.
     */
    private fun ensureThread() {
        if (cameraThread == null) {
            cameraThread = HandlerThread("FreeCamCamera2").also { it.start() }
            cameraHandler = Handler(cameraThread!!.looper)
        }

        // If listing ids throws or returns nothing, cameraId is left unchanged, and a later
        // openCamera may fail on it.
        val cameraIds = runCatching { cameraManager.cameraIdList }.getOrDefault(emptyArray())
        if (cameraIds.isNotEmpty() && cameraId !in cameraIds) {
            cameraId = cameraIds.first()
        }
    }

    /**
     * Every call records the flags on the camera thread. With no output wanted it closes
     * everything; otherwise it opens the camera or rebuilds only when the active outputs differ
     * from the wanted ones. Example: switching the codec to "mjpeg" while video is on changes both
     * desired flags, so a new session is built.
     */
    fun setDemand(video: Boolean, httpJpeg: Boolean, localPreview: Boolean) {
        ensureThread()
        cameraHandler?.post {
            needVideo = video
            needHttpJpeg = httpJpeg
            needLocalPreview = localPreview

            val active = needVideo || needHttpJpeg || needLocalPreview
            if (!active) {
                closeCameraOnly()
                return@post
            }

            val desiredEnc = needVideo && codecName != "mjpeg"
            val desiredMjpeg = needVideo && codecName == "mjpeg"

            if (cameraDevice == null) {
                openActiveCamera()
            } else if (activeVideoEnc != desiredEnc || activeVideoMjpeg != desiredMjpeg || activeHttpJpeg != needHttpJpeg) {
                // Preview-only changes do not trigger a rebuild here; updatePreviewSurface handles
                // those.
                createCaptureSession()
            }
        }
    }

    fun updatePreviewSurface(surface: Surface?) {
        // The identity check and the store run on the caller's thread, while the rebuild is
        // posted. If the thread does not exist yet, the surface is only stored and is picked up by
        // the next session build.
        if (previewSurface === surface) return
        previewSurface = surface
        cameraHandler?.post {
            if (cameraDevice != null && (needVideo || needHttpJpeg || needLocalPreview)) {
                createCaptureSession()
            }
        }
    }

    /**
     * Wraps around the listed ids. For example, with ids 0,1,2 and current 2 it picks 0; an id
     * missing from the list gives index -1, so the first id is chosen. The new id is stored and
     * published on the caller's thread, and the reopen is posted.
     */
    fun cycleNextCamera(): String {
        val available = runCatching { cameraManager.cameraIdList }.getOrDefault(emptyArray())
        if (available.isEmpty()) return cameraId

        val idx = available.indexOf(cameraId)
        val next = available[(idx + 1) % available.size]
        cameraId = next
        // A physical id belongs to the previous logical camera, so it is dropped.
        physicalId = null
        publishCapabilities()

        cameraHandler?.post {
            if (cameraDevice != null && (needVideo || needHttpJpeg || needLocalPreview)) {
                openActiveCamera()
            }
        }
        return next
    }

    /**
     * Sends the inspector's capability JSON, which embeds the current settings, to the native
     * side, and returns the inspector's count of camera ids.
     */
    fun publishCapabilities(): Int {
        val activeState = buildActiveStateJson()
        val (capsJson, idCount) = CameraCapabilityInspector.buildCapabilitiesJson(context, activeState)
        RustNativeBridge.nativeUpdateCapabilities(capsJson)
        return idCount
    }

    /**
     * Picks a SurfaceTexture size whose aspect ratio is within 0.03 of the target's (or any size
     * if none match). It takes the largest of those at most 1280 wide, else the smallest. Example:
     * a 1920x1080 target among 1920x1080, 1280x720 and 640x480 gives 1280x720.
     */
    private fun choosePreviewSize(chars: CameraCharacteristics, targetW: Int, targetH: Int): Pair<Int, Int> {
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return targetW to targetH
        val choices = runCatching { map.getOutputSizes(SurfaceTexture::class.java) }.getOrNull() ?: return targetW to targetH
        if (choices.isEmpty()) return targetW to targetH

        val targetRatio = targetW.toFloat() / targetH.coerceAtLeast(1)
        val validAspect = choices.filter {
            val ratio = it.width.toFloat() / it.height.coerceAtLeast(1)
            abs(ratio - targetRatio) < 0.03f
        }.ifEmpty { choices.toList() }

        val selected = validAspect.filter { it.width <= 1280 }.maxByOrNull { it.width * it.height }
            ?: validAspect.minByOrNull { it.width * it.height }
        return (selected?.width ?: targetW) to (selected?.height ?: targetH)
    }

    /**
     * Closes any current device first, so the previous session, encoder and reader never outlive
     * the switch. It then refreshes characteristics, clamps the profile, reports the preview
     * config and capabilities, and opens asynchronously on the camera handler.
     */
    private fun openActiveCamera() {
        closeCameraOnly()
        val handler = cameraHandler ?: return

        // If the physical id's characteristics cannot be read, the logical camera's are used; a
        // failure there too propagates.
        currentChars = runCatching { cameraManager.getCameraCharacteristics(physicalId ?: cameraId) }.getOrElse {
            cameraManager.getCameraCharacteristics(cameraId)
        }

        currentChars?.let { ch ->
            sanitizeProfileForActiveCamera()
            val (previewW, previewH) = choosePreviewSize(ch, width, height)
            val orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            onPreviewConfigChanged?.invoke(previewW, previewH, orientation)
        }

        publishCapabilities()

        // Callbacks arrive on the camera handler; onOpened continues straight into session
        // creation.
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                createCaptureSession()
            }

            // The device is dropped but not reopened; the next setDemand or command that opens the
            // camera recovers it.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                cameraDevice = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                cameraDevice = null
            }
        }, handler)
    }

    /**
     * Keeps an exact JPEG size; otherwise takes the largest size whose area does not exceed the
     * target's, else the smallest offered. Example: a 2000x1000 target among 1920x1080 and
     * 1280x720 gives 1920x1080 (about 2.07M pixels is not above 2M? no, it is above), so 1280x720.
     */
    private fun chooseJpegSize(chars: CameraCharacteristics, targetW: Int, targetH: Int): Pair<Int, Int> {
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return targetW to targetH
        val choices = runCatching { map.getOutputSizes(ImageFormat.JPEG) }.getOrNull() ?: return targetW to targetH
        if (choices.isEmpty()) return targetW to targetH

        val exact = choices.firstOrNull { it.width == targetW && it.height == targetH }
        if (exact != null) return exact.width to exact.height

        val area = targetW.toLong() * targetH.toLong()
        val best = choices
            .filter { it.width.toLong() * it.height.toLong() <= area }
            .maxByOrNull { it.width.toLong() * it.height.toLong() }
            ?: choices.minByOrNull { it.width.toLong() * it.height.toLong() }

        return (best?.width ?: targetW) to (best?.height ?: targetH)
    }

    /**
     * A constrained high-speed range is chosen only for encoded video above 30 fps with no JPEG
     * consumer. It is returned only when the regular path cannot reach fps and the exact size is a
     * listed high-speed size.
     */
    private fun selectHighSpeedRangeIfNeeded(): Range<Int>? {
        val requiresHighSpeed = fps > 30 && needVideo && !needHttpJpeg && codecName != "mjpeg"
        if (!requiresHighSpeed) return null

        val chars = currentChars ?: return null
        val normalFps = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
        // The AE ranges are enough only when this size's minimum frame duration also allows fps,
        // read as the capability scan reads it: a duration that can't be had counts as 30 fps.
        val minDurationNs = runCatching { map.getOutputMinFrameDuration(MediaCodec::class.java, Size(width, height)) }.getOrDefault(0L)
        // Example: a minimum frame duration of 16,666,666 ns rounds to 60, so a 120 fps request
        // goes on to the high-speed search, while 60 fps stays regular if an AE range reaches 60.
        val mapMaxFps = if (minDurationNs > 0) (1_000_000_000.0 / minDurationNs).roundToInt() else 30
        if (normalFps?.any { it.upper >= fps } == true && mapMaxFps >= fps) return null

        val sizes = runCatching { map.highSpeedVideoSizes }.getOrDefault(emptyArray())
        // Only an exact width and height match is used; any other size keeps the regular session.
        val size = sizes.firstOrNull { it.width == width && it.height == height } ?: return null
        val ranges = runCatching { map.getHighSpeedVideoFpsRangesFor(size) }
            .getOrDefault(emptyArray()).filter { it.upper >= fps }
        if (ranges.isEmpty()) return null

        // Preference runs from an exact fixed range, to any range ending at fps, to the lowest
        // fixed range, to the lowest upper bound. Example: for 120 fps among [30,120] and
        // [120,120], it picks [120,120].
        return ranges.firstOrNull { it.lower == fps && it.upper == fps }
            ?: ranges.firstOrNull { it.upper == fps }
            ?: ranges.filter { it.lower == it.upper }.minByOrNull { it.upper }
            ?: ranges.minByOrNull { it.upper }
    }

    /**
     * Makes width and height a size the inspector lists for this camera and codec, and returns
     * whether they changed. An empty scan leaves them untouched. Otherwise the best listed size
     * not larger in pixels than the request is taken, or the best overall if every size is larger,
     * using the FpsThenComparator/AreaOrderComparator chain.
     */
    private fun sanitizeProfileForActiveCamera(): Boolean {
        val chars = currentChars ?: return false
        // Any codec name other than "h265", including "mjpeg", scans against AVC.
        val codec = if (codecName == "h265") {
            MediaFormat.MIMETYPE_VIDEO_HEVC
        } else {
            MediaFormat.MIMETYPE_VIDEO_AVC
        }

        val camTag = physicalId?.let { "$cameraId/$it" } ?: cameraId
        val supportedProfiles = CameraCapabilityInspector.scanSupportedProfiles(
            chars,
            codec,
            camTag
        )
        if (supportedProfiles.isEmpty()) return false

        val exact = supportedProfiles.any { it.width == width && it.height == height }
        val (newWidth, newHeight) = if (exact) {
            width to height
        } else {
            val requestedPixels = width.toLong() * height.toLong()
            val best = supportedProfiles
                .filter { it.width.toLong() * it.height.toLong() <= requestedPixels }
                .maxWithOrNull(FpsThenComparator(AreaOrderComparator()))
                ?: supportedProfiles.maxWithOrNull(FpsThenComparator(AreaOrderComparator()))!!
            best.width to best.height
        }

        val changed = newWidth != width || newHeight != height
        if (changed) {
            Log.w(
                "PirateCamScan",
                "Clamped unsupported resolution ${width}x$height -> ${newWidth}x$newHeight on cam=$cameraId"
            )
            width = newWidth
            height = newHeight
        }
        return changed
    }

    /**
     * Returns the high-speed range unchanged when present. Otherwise it takes an exact fixed AE
     * range, then among ranges reaching fps the lowest upper bound with the highest lower bound,
     * then the widest-topped range, then a synthetic range. Example: at 45 fps with [15,60] and
     * [30,60], the scores 59985 and 59970 select [30,60].
     */
    private fun resolveTargetFpsRange(chars: CameraCharacteristics, hsRange: Range<Int>?): Range<Int> {
        if (hsRange != null) return hsRange

        val available = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        return available?.firstOrNull { it.lower == fps && it.upper == fps }
            ?: available?.filter { it.upper >= fps }?.minByOrNull { (it.upper * 1000) - it.lower }
            ?: available?.maxByOrNull { (it.upper * 1000) + it.lower }
            ?: Range(fps.coerceAtMost(30), fps)
    }

    /**
     * Rebuilds the whole output set from the current demand. The order is: close the old reader,
     * stop the encoder if it is unused, clamp the profile, choose the fps range, start the
     * encoder, create the reader, build the request, then create the session. forceRegular skips
     * high speed after a failed high-speed configure.
     */
    private fun createCaptureSession(forceRegular: Boolean = false) {
        val currentCam = cameraDevice ?: return
        val handler = cameraHandler ?: return
        // Also clears both JPEG active flags, so they are set again below only when a reader is
        // really attached.
        closeJpegReader()
        val needsMjpegVideo = needVideo && codecName == "mjpeg"
        // For encoded video the encoder is not stopped here; encoder.start is relied on to
        // reconfigure it.
        if (!needVideo || needsMjpegVideo) encoder.stop()

        sanitizeProfileForActiveCamera()
        val hsRange = if (forceRegular) null else selectHighSpeedRangeIfNeeded()
        // Stored before the request is built, so applyAllParametersToBuilder and the stabilization
        // check see this session's range.
        activeHighSpeedRange = hsRange
        // High speed requires SessionConfiguration, so below API 28 the range is still used but
        // the session stays regular.
        val useHighSpeedSession = hsRange != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        val targetSensorFps = currentChars?.let { resolveTargetFpsRange(it, hsRange) } ?: Range(fps.coerceAtMost(30), fps)
        activeTargetFpsRange = targetSensorFps

        currentChars?.let { chars ->
            val (previewW, previewH) = choosePreviewSize(chars, width, height)
            val orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            onPreviewConfigChanged?.invoke(previewW, previewH, orientation)
        }

        publishCapabilities()
        val surfaces = mutableListOf<Surface>()

        // The local preview surface is attached only to a regular session.
        if (!useHighSpeedSession) previewSurface?.takeIf { it.isValid }?.let { surfaces.add(it) }

        if (needVideo && !needsMjpegVideo) {
            // Resetting the baseline makes the first telemetry after a rebuild only record
            // counters instead of reporting a rate across sessions.
            lastTelemetryMs = 0L
            lastFrameCount = 0L
            lastEncodedBytes = 0L

            // A rejected MediaCodec config is retried once at a reduced resolution.
            val start = runCatching {
                encoder.start(width, height, fps, bitrateKbps, codecName == "h265", targetSensorFps.upper)
            }.recoverCatching {
                Log.e("PirateCamScan", "Encoder failed for ${width}x$height@$fps; falling back safely", it)
                encoder.stop()
                // Example: a rejected 3840x2160 becomes 1920x1080, and a rejected 1920x1080
                // becomes 1280x720; the profile is then re-clamped to what the camera lists.
                if (width <= 1920 && height <= 1080) { width = 1280; height = 720 } else { width = 1920; height = 1080 }
                sanitizeProfileForActiveCamera(); publishCapabilities()
                encoder.start(width, height, fps, bitrateKbps, codecName == "h265", targetSensorFps.upper)
            }
            start.onSuccess {
                surfaces.add(it)
                activeVideoEnc = true
            }.onFailure {
                Log.e("PirateCamScan", "Fallback encoder failed for ${width}x$height@$fps", it)
                activeVideoEnc = false
                // When both attempts fail, no session is created for this demand and the device
                // stays open with no output.
                return
            }
        } else {
            activeVideoEnc = false
        }
        Log.i("PirateCamFPS", "session cam=$cameraId ${width}x${height} targetFps=$fps codec=$codecName range=$targetSensorFps hs=$useHighSpeedSession glPacer=false")

        // High speed is selected only when no HTTP JPEG is wanted, so this keeps a JPEG surface
        // out of any high-speed session.
        val genuineHttpJpeg = needHttpJpeg && !useHighSpeedSession
        if (needsMjpegVideo || genuineHttpJpeg) {
            if (needsMjpegVideo) {
                lastTelemetryMs = 0L
                lastFrameCount = 0L
                lastEncodedBytes = 0L
                // Counters restart with the baseline, so MJPEG rates are measured from this
                // session's first frame.
                mjpegFrames.set(0)
                mjpegBytes.set(0)
            }

            // MJPEG follows the stream size as closely as the JPEG sizes allow, while
            // snapshot-only JPEG is fixed at 1280x720.
            val (jpegW, jpegH) = if (needsMjpegVideo) {
                currentChars?.let { chars -> chooseJpegSize(chars, width, height) } ?: (width to height)
            } else {
                1280 to 720
            }

            // MJPEG keeps one more buffer in flight than snapshots do; acquireLatestImage drops
            // older queued images either way.
            jpegReader = ImageReader.newInstance(
                jpegW,
                jpegH,
                ImageFormat.JPEG,
                if (needsMjpegVideo) 3 else 2
            ).also { reader ->
                reader.setOnImageAvailableListener({ r ->
                    val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                    // Each acquired image is closed in the finally block on every path, including
                    // the early returns, so the reader never runs out of buffers.
                    try {
                        val now = System.currentTimeMillis()
                        // Example: images arriving 33 ms apart push a snapshot about every other
                        // frame, since each push needs 45 ms since the previous one.
                        val shouldPushHttp = needHttpJpeg && now - lastJpegMs >= 45
                        if (!needsMjpegVideo && !shouldPushHttp) return@setOnImageAvailableListener

                        val buf = img.planes[0].buffer
                        val sz = buf.remaining()
                        // An empty buffer is released without being counted or sent.
                        if (sz <= 0) return@setOnImageAvailableListener

                        // Direct Camera2 JPEG buffer -> Rust. No GL surface/PBO copy is involved.
                        if (jpegDirectBuf.capacity() < sz) {
                            // 64 KiB of headroom is added so slightly larger frames reuse the
                            // buffer instead of reallocating each time.
                            jpegDirectBuf = ByteBuffer.allocateDirect(sz + 64 * 1024)
                        }
                        jpegDirectBuf.clear()
                        jpegDirectBuf.put(buf)
                        // The copy leaves the position at the end, and flip rewinds it so the
                        // native side reads from byte 0 to sz.
                        jpegDirectBuf.flip()

                        if (needsMjpegVideo) {
                            // Image timestamps are in nanoseconds, while the bridge receives
                            // microseconds.
                            val tsUs = img.timestamp / 1000L
                            RustNativeBridge.nativePushVideoFrame(jpegDirectBuf, sz, tsUs, true, false, 2)
                            mjpegFrames.incrementAndGet()
                            mjpegBytes.addAndGet(sz.toLong())
                        }

                        if (shouldPushHttp) {
                            lastJpegMs = now
                            // Puts the position back to 0, so the snapshot push sends the whole
                            // frame whatever the video push did to the buffer.
                            jpegDirectBuf.rewind()
                            RustNativeBridge.nativePushHttpJpegFrame(jpegDirectBuf, sz)
                        }
                    } finally {
                        img.close()
                    }
                }, handler)
            }
            // The reader was just assigned above, so the non-null assertion holds.
            surfaces.add(jpegReader!!.surface)
            activeVideoMjpeg = needsMjpegVideo
            activeHttpJpeg = genuineHttpJpeg
        } else {
            activeVideoMjpeg = false
            activeHttpJpeg = false
        }

        // Possible when only local preview is wanted but no valid surface exists, or in high
        // speed; the device stays open without a session.
        if (surfaces.isEmpty()) return
        // The record template is used for every output mix, including preview- or JPEG-only
        // sessions.
        val builder = currentCam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        surfaces.forEach { builder.addTarget(it) }
        requestBuilder = builder
        // Called after activeHighSpeedRange and the JPEG flags are set, so the request matches
        // this session's outputs.
        applyAllParametersToBuilder(builder)

        val cb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // From API 28 this runs on the executor's thread; the session and the shared
                // builder are only touched on the camera thread.
                cameraHandler?.post {
                    captureSession = session
                    updateRepeatingRequest()
                }
            }
            // A failed regular session is not retried; only a failed high-speed one falls back
            // once to a regular session.
            override fun onConfigureFailed(session: CameraCaptureSession) {
                if (useHighSpeedSession) {
                    Log.w("PirateCamFPS", "High-speed session failed; falling back to regular Camera2 session")
                    cameraHandler?.post { createCaptureSession(forceRegular = true) }
                }
            }
        }

        // On API 28+, session type and physical ids go through SessionConfiguration, and callbacks
        // arrive on the executor; older levels use the surface-list overload on the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val outputConfigs = surfaces.map { s ->
                OutputConfiguration(s).also { config ->
                    val targetPhys = physicalId
                    // A physical id is set only in regular sessions and only when it differs from
                    // the logical id; rejection is swallowed and the output stays on the logical
                    // camera.
                    if (!useHighSpeedSession && !targetPhys.isNullOrEmpty() && targetPhys != cameraId) {
                        runCatching { config.setPhysicalCameraId(targetPhys) }
                    }
                }
            }
            val sessionType = if (useHighSpeedSession) {
                SessionConfiguration.SESSION_HIGH_SPEED
            } else {
                SessionConfiguration.SESSION_REGULAR
            }
            val sessionConfig = SessionConfiguration(sessionType, outputConfigs, executor, cb)
            currentCam.createCaptureSession(sessionConfig)
        } else {
            currentCam.createCaptureSession(surfaces, cb, handler)
        }
    }

    /**
     * Writes every setting onto the builder from the current fields, so it can be rerun after any
     * command without tracking what changed.
     */
    private fun applyAllParametersToBuilder(builder: CaptureRequest.Builder) {
        val chars = currentChars ?: return
        // Falls back to recomputing the range if no session has stored one yet.
        val targetRange = activeTargetFpsRange ?: resolveTargetFpsRange(chars, activeHighSpeedRange)

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, targetRange)

        if (activeVideoMjpeg || activeHttpJpeg) {
            // MJPEG frames keep sensor orientation 0, while snapshots are rotated by the sensor
            // orientation (90 if unknown).
            val jpegOrientation = if (activeVideoMjpeg) 0 else (chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90)
            val quality = if (activeVideoMjpeg) {
                ((bitrateKbps / 400) + 55).coerceIn(50, 92).toByte()
            } else {
                82.toByte()
            }
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
            builder.set(CaptureRequest.JPEG_QUALITY, quality)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the ratio is clamped to the device's zoom range, so a 0.5 request stays
            // 0.5 only on cameras that allow it.
            val zoomRange = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            var safeZoom = zoomRatio
            if (zoomRange != null) {
                safeZoom = safeZoom.coerceIn(zoomRange.lower, zoomRange.upper)
            }
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, safeZoom)
        } else {
            // Before API 30, zoom is a centered crop of the active array with factors below 1
            // treated as 1. Example: a 4000x3000 array at 2.0 gives a 2000x1500 crop at 1000,750.
            val arrayRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            if (arrayRect != null) {
                val factor = zoomRatio.coerceAtLeast(1.0f)
                val wWidth = (arrayRect.width() / factor).toInt()
                val wHeight = (arrayRect.height() / factor).toInt()
                val left = (arrayRect.width() - wWidth) / 2
                val top = (arrayRect.height() - wHeight) / 2
                builder.set(CaptureRequest.SCALER_CROP_REGION, Rect(left, top, left + wWidth, top + wHeight))
            }
        }

        // Manual mode sends ISO and exposure time as stored, with no clamping to the sensor's
        // ranges here.
        if (exposureMode == "manual") {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, manualIso)
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, manualExposureNs)
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evCompensation)
            builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLock)
        }

        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        // Every repeating request carries an idle trigger, so a start or cancel is only ever sent
        // by the one-shot captures.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
        // A minimum focus distance of 0 marks a fixed-focus lens, and manual focus then sends 0.
        val minFocus = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0.0f
        val availableAfModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()

        when (focusMode) {
            "manual" -> {
                // AF is turned off only when the camera lists that mode; otherwise the previous AF
                // mode stays on the builder.
                if (availableAfModes.contains(CameraMetadata.CONTROL_AF_MODE_OFF)) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                }
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, null)
                // Example: with a minimum focus of 10 diopters, a stored 12 becomes 10.
                val safeDiopters = if (minFocus > 0) {
                    manualFocusDiopters.coerceIn(0.0f, minFocus)
                } else 0.0f
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, safeDiopters)
            }
            "infinity" -> {
                if (availableAfModes.contains(CameraMetadata.CONTROL_AF_MODE_OFF)) {
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                }
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, null)
                // A focus distance of 0 diopters means focus at infinity.
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f)
            }
            "auto" -> builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            else -> builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        }

        when (wbMode) {
            "cloudy" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT)
            "incandescent" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT)
            "shade" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_SHADE)
            "fluorescent" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT)
            "daylight" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT)
            "manual_kelvin" -> {
                // Manual Kelvin turns AWB off and supplies per-channel gains computed from the
                // temperature.
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, kelvinToRggbGains(manualKelvin))
            }
            else -> {
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, awbLock)
            }
        }

        val oisVal = if (stabilization == "optical" || stabilization == "hybrid") CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON else CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF
        // Electronic stabilization is withheld whenever a high-speed range is active, even if the
        // user asked for it.
        val eisReq = activeHighSpeedRange == null && (stabilization == "electronic" || stabilization == "hybrid")
        val eisVal = if (eisReq) CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON else CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        builder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, oisVal)
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, eisVal)

        // Torch mode is sent on the flash control, and on API 33+ the strength level is also set
        // through CameraManager, with failures ignored.
        builder.set(CaptureRequest.FLASH_MODE, if (torchEnabled) CameraMetadata.FLASH_MODE_TORCH else CameraMetadata.FLASH_MODE_OFF)
        if (torchEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { cameraManager.turnOnTorchWithStrengthLevel(cameraId, torchStrength.coerceAtLeast(1)) }
        }
    }

    /**
     * Reapplies all fields to the shared builder and replaces the repeating request. Without a
     * configured session or builder it does nothing; the values are picked up when onConfigured
     * calls it.
     */
    private fun updateRepeatingRequest() {
        val session = captureSession ?: return
        val builder = requestBuilder ?: return
        val handler = cameraHandler ?: return
        applyAllParametersToBuilder(builder)
        val cb = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                maybePushTelemetry(result)
            }
        }
        runCatching {
            // High-speed sessions only accept request lists built by the session itself, so those
            // go out as a repeating burst.
            if (session is CameraConstrainedHighSpeedCaptureSession) {
                val burst = session.createHighSpeedRequestList(builder.build())
                session.setRepeatingBurst(burst, cb, handler)
            } else {
                session.setRepeatingRequest(builder.build(), cb, handler)
            }
        }.onFailure { Log.e("PirateCamFPS", "Repeating request rejected; the stream gets no frames", it) }
    }

    /**
     * Runs on every completed frame but reports at most once per 500 ms, measuring the counter
     * deltas since the last report. Example: 36 frames and 750,000 bytes over 600 ms give 60 fps
     * and 10,000 kbps.
     */
    private fun maybePushTelemetry(result: TotalCaptureResult) {
        // Sessions without video output send no telemetry.
        if (!activeVideoEnc && !activeVideoMjpeg) return
        val nowMs = System.currentTimeMillis()
        if (lastTelemetryMs == 0L) {
            lastTelemetryMs = nowMs
            lastFrameCount = if (activeVideoMjpeg) mjpegFrames.get() else encoder.encodedFrames.get()
            lastEncodedBytes = if (activeVideoMjpeg) mjpegBytes.get() else encoder.encodedBytes.get()
            return
        }
        if (nowMs - lastTelemetryMs < 500) return

        val elapsedSec = (nowMs - lastTelemetryMs).coerceAtLeast(1L).toDouble() / 1000.0
        lastTelemetryMs = nowMs
        val frames = if (activeVideoMjpeg) mjpegFrames.get() else encoder.encodedFrames.get()
        val bytes = if (activeVideoMjpeg) mjpegBytes.get() else encoder.encodedBytes.get()
        val actualFps = ((frames - lastFrameCount) / elapsedSec).toFloat()
        // A negative byte delta, as after counters restart, is reported as 0 kbps.
        val bitrateKbps = (((bytes - lastEncodedBytes).coerceAtLeast(0)).toDouble() * 8.0 / elapsedSec / 1000.0).toInt()
        lastFrameCount = frames
        lastEncodedBytes = bytes

        val (batPct, charging, tempCel) = readBatteryStats()
        // When a capture result lacks a value, the stored manual setting is reported in its place.
        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: manualIso
        val expNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: manualExposureNs
        val focus = result.get(CaptureResult.LENS_FOCUS_DISTANCE) ?: manualFocusDiopters
        val curZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.get(CaptureResult.CONTROL_ZOOM_RATIO) ?: zoomRatio
        } else zoomRatio

        val telJson = JSONObject().apply {
            put("actual_fps", actualFps)
            put("bitrate_kbps", bitrateKbps)
            put("dropped_frames", if (activeVideoMjpeg) 0L else encoder.droppedFrames.get())
            put("battery_percent", batPct)
            put("is_charging", charging)
            put("thermal_celsius", tempCel)
            put("current_iso", iso)
            put("current_exposure_ns", expNs)
            put("current_focus_diopters", focus)
            put("current_zoom", curZoom)
            put("wifi_rssi_dbm", JSONObject.NULL)
        }
        RustNativeBridge.nativePushTelemetry(telJson.toString())
    }

    /**
     * Parsing happens on the caller's thread; malformed JSON and unknown command names are dropped
     * silently.
     */
    fun handleCommandJson(cmdJson: String) {
        val json = runCatching { JSONObject(cmdJson) }.getOrNull() ?: return
        val cmdName = json.optString("cmd")
        ensureThread()
        cameraHandler?.post {
            when (cmdName) {
                "set_stream_profile" -> {
                    width = json.optInt("width", width)
                    height = json.optInt("height", height)
                    // The other profile fields are taken as given; the session rebuild then clamps
                    // width and height to a listed size.
                    fps = json.optInt("fps", fps).coerceIn(24, 120)
                    codecName = json.optString("codec", codecName)
                    bitrateKbps = json.optInt("bitrate_kbps", bitrateKbps)
                    if (cameraDevice != null) createCaptureSession()
                }
                "switch_camera" -> {
                    // An id the device does not list is ignored, as an unknown command is.
                    val requestedId = json.optString("camera_id", cameraId)
                    if (requestedId !in runCatching { cameraManager.cameraIdList }.getOrDefault(emptyArray())) return@post
                    cameraId = requestedId
                    // An explicit JSON null clears the physical id, while a missing key gives an
                    // empty string, which the output configuration skips.
                    physicalId = if (json.isNull("physical_id")) null else json.optString("physical_id")
                    if (cameraDevice != null) openActiveCamera()
                    else publishCapabilities()
                }
                "cycle_camera" -> cycleNextCamera()
                "set_bitrate" -> {
                    // Example: 100 becomes 250, and 80,000 becomes 50,000.
                    bitrateKbps = json.optInt("bitrate_kbps", bitrateKbps).coerceIn(250, 50000)
                    if (activeVideoMjpeg) {
                        updateRepeatingRequest()
                    } else {
                        // Rebuild the capture session only for a materially large/small change;
                        // otherwise the running encoder's bitrate is updated in place.
                        val current = encoder.configuredBitrateKbps.coerceAtLeast(1)
                        // Example: with 10,000 kbps configured, 6,000 or 16,000 rebuilds the
                        // session, while 15,000 is applied in place. At or below 2,500, any change
                        // rebuilds.
                        val materialChange = bitrateKbps < current * 0.65f || bitrateKbps > current * 1.55f ||
                            (bitrateKbps <= 2500 && current != bitrateKbps)
                        if (activeVideoEnc && cameraDevice != null && materialChange) {
                            createCaptureSession()
                        } else {
                            encoder.updateBitrate(bitrateKbps)
                        }
                    }
                }
                "request_keyframe" -> encoder.requestKeyframe()

                // Incremental zoom delta adjustment
                "step_zoom" -> {
                    val delta = json.optDouble("delta", 0.0).toFloat()
                    // Bounded here to 0.5..10, and the builder clamps further to the device's
                    // range.
                    zoomRatio = (zoomRatio + delta).coerceIn(0.5f, 10.0f)
                    updateRepeatingRequest()
                }

                "set_zoom" -> {
                    // Not clamped here; applyAllParametersToBuilder bounds it when the request is
                    // built.
                    zoomRatio = json.optDouble("ratio", zoomRatio.toDouble()).toFloat()
                    updateRepeatingRequest()
                }

                "set_exposure_mode" -> {
                    exposureMode = json.optString("mode", "auto")
                    updateRepeatingRequest()
                }
                "set_manual_exposure" -> {
                    // Setting values also switches the mode, so one command takes manual control.
                    exposureMode = "manual"
                    manualIso = json.optInt("iso", manualIso)
                    manualExposureNs = json.optLong("exposure_time_ns", manualExposureNs)
                    updateRepeatingRequest()
                }
                "set_exposure_compensation" -> {
                    evCompensation = json.optInt("ev_steps", 0)
                    updateRepeatingRequest()
                }
                "set_ae_lock" -> {
                    aeLock = json.optBoolean("locked", false)
                    updateRepeatingRequest()
                }

                "set_focus_mode" -> {
                    val oldMode = focusMode
                    focusMode = json.optString("mode", "continuous_video")
                    // Cancel running AF once when switching into a fixed-focus mode
                    if ((focusMode == "manual" || focusMode == "infinity") && (oldMode != "manual" && oldMode != "infinity")) {
                        cancelAfLockOnce()
                    }
                    updateRepeatingRequest()
                }
                "set_manual_focus" -> {
                    val oldMode = focusMode
                    // Without characteristics, the default bound of 10 lets requests up to 10
                    // diopters through.
                    val minFocus = currentChars?.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 10.0f
                    focusMode = "manual"
                    // Clamp the requested diopters to the lens' supported focus range
                    val requestedDiopters = json.optDouble("diopters", 0.0).toFloat()
                    manualFocusDiopters = if (minFocus > 0) requestedDiopters.coerceIn(0.0f, minFocus) else 0.0f
                    
                    // Also reads the range before switching, so the clamp uses the camera active
                    // at that moment.
                    if (oldMode != "manual") cancelAfLockOnce()
                    updateRepeatingRequest()
                }

                // Torch toggling and HDR video mode requests
                "set_torch" -> {
                    torchEnabled = json.optBoolean("enabled", false)
                    // The stored strength is used on API 33+ only, where it is coerced to at least
                    // 1.
                    torchStrength = json.optInt("strength", 1)
                    updateRepeatingRequest()
                }
                "set_hdr" -> {
                    hdrEnabled = json.optBoolean("enabled", false)
                    updateRepeatingRequest()
                }

                // Sensor tap to focus routines
                "tap_to_focus" -> {
                    val normX = json.optDouble("norm_x", 0.5).toFloat().coerceIn(0.0f, 1.0f)
                    val normY = json.optDouble("norm_y", 0.5).toFloat().coerceIn(0.0f, 1.0f)
                    triggerTapToFocus(normX, normY)
                }

                // Dynamic audio source enable switcher
                "set_audio_enabled" -> {
                    audioEnabled = json.optBoolean("enabled", true)
                    // The camera session is not touched; only the listener reacts.
                    onAudioToggle?.invoke(audioEnabled)
                }

                "set_white_balance" -> {
                    wbMode = json.optString("mode", "auto")
                    // A missing or null kelvin keeps the previous temperature.
                    if (!json.isNull("kelvin")) manualKelvin = json.optInt("kelvin", manualKelvin)
                    updateRepeatingRequest()
                }
                "set_awb_lock" -> {
                    awbLock = json.optBoolean("locked", false)
                    updateRepeatingRequest()
                }
                "set_stabilization" -> {
                    stabilization = json.optString("mode", "optical")
                    updateRepeatingRequest()
                }
            }
        }
    }

    /**
     * Sends one capture from the shared builder that clears AF regions, turns AF off and cancels
     * any AF scan. It then restores the idle trigger so later repeating requests do not repeat the
     * cancel. Callers rebuild the repeating request right after, which re-applies the focus mode.
     */
    private fun cancelAfLockOnce() {
        val builder = requestBuilder ?: return
        val session = captureSession ?: return
        val handler = cameraHandler ?: return

        // Clean slate: flush any out-of-bound regions before taking manual control
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, null)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)

        runCatching {
            if (session is CameraConstrainedHighSpeedCaptureSession) {
                val burst = session.createHighSpeedRequestList(builder.build())
                session.captureBurst(burst, null, handler)
            } else {
                session.capture(builder.build(), null, handler)
            }
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
    }

    /**
     * Switches to single-shot AF on a square around the tapped point. Example: the center of a
     * 4000x3000 array gives a half-size of 300, so the region is 1700,1200 to 2300,1800. The
     * trigger start goes out as one capture, then the repeating request resumes with an idle
     * trigger.
     */
    private fun triggerTapToFocus(normX: Float, normY: Float) {
        val chars = currentChars ?: return
        val builder = requestBuilder ?: return
        val session = captureSession ?: return
        val activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return

        // Tapping switches focus to auto AF
        focusMode = "auto"

        val touchX = (normX * activeArray.width()).toInt()
        val touchY = (normY * activeArray.height()).toInt()
        // The region is 10% of the shorter side, with at least 60 pixels each way, and is clipped
        // to the array.
        val sizePx = (activeArray.width().coerceAtMost(activeArray.height()) * 0.10f).toInt().coerceAtLeast(60)

        val rect = Rect(
            (touchX - sizePx).coerceAtLeast(0),
            (touchY - sizePx).coerceAtLeast(0),
            (touchX + sizePx).coerceAtMost(activeArray.width()),
            (touchY + sizePx).coerceAtMost(activeArray.height())
        )
        // The AE regions set here stay on the shared builder, since applyAllParametersToBuilder
        // never resets them.
        val meterRect = MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX - 1)

        builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(meterRect))
        builder.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(meterRect))
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)

        runCatching {
            if (session is CameraConstrainedHighSpeedCaptureSession) {
                val burst = session.createHighSpeedRequestList(builder.build())
                session.captureBurst(burst, null, cameraHandler)
            } else {
                session.capture(builder.build(), null, cameraHandler)
            }
            // Runs only if the capture call did not throw; otherwise the start trigger stays on
            // the builder.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            updateRepeatingRequest()
        }
    }

    /**
     * Maps a temperature to RGGB gains by a piecewise curve on kelvin/100, using log curves at or
     * below 66 and power curves above, then scales each channel by 128 with clamps. Example: 2000
     * K gives about 1.99, 1.07 and 0.6 (clamped); 6600 K gives about 1.99 for every channel.
     */
    private fun kelvinToRggbGains(kelvin: Int): RggbChannelVector {
        val temp = kelvin.coerceIn(2000, 10000) / 100.0
        var red = 255.0
        var green = 255.0
        var blue = 255.0

        if (temp <= 66.0) {
            green = (99.4708025861 * ln(temp)) - 161.1195681661
            if (temp < 66.0) {
                // At temp 19 or below, blue is 0, which the final clamp raises to a gain of 0.6.
                blue = if (temp <= 19.0) 0.0 else (138.5177312231 * ln(temp - 10.0)) - 305.0447927307
            }
        } else {
            red = 329.698727446 * (temp - 60.0).pow(-0.1332047592)
            green = 288.1221695283 * (temp - 60.0).pow(-0.0755148492)
        }

        red = red.coerceIn(0.0, 255.0)
        green = green.coerceIn(0.0, 255.0)
        blue = blue.coerceIn(0.0, 255.0)

        val normR = (red / 128.0).toFloat().coerceIn(0.6f, 2.5f)
        val normG = (green / 128.0).toFloat().coerceIn(0.6f, 2.0f)
        val normB = (blue / 128.0).toFloat().coerceIn(0.6f, 2.5f)

        // The single green value fills both green channels of the Bayer pattern.
        return RggbChannelVector(normR, normG, normG, normB)
    }

    /**
     * Reads the sticky battery broadcast without keeping a receiver. With no broadcast it reports
     * 100%, not charging and 33.0 °C. Example: level 45 of scale 50 with raw temperature 331 gives
     * 90% and 33.1 °C.
     */
    private fun readBatteryStats(): Triple<Int, Boolean, Float> {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) ?: 100
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val tempRaw = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 330) ?: 330

        // Scale is forced to at least 1, so a zero scale cannot divide by zero.
        val pct = (level * 100) / scale.coerceAtLeast(1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return Triple(pct.coerceIn(0, 100), charging, tempRaw / 10.0f)
    }

    /**
     * Snapshot of the current settings for the capability publisher; rotation, mirroring and
     * keyframe interval are sent as fixed values.
     */
    private fun buildActiveStateJson(): JSONObject = JSONObject().apply {
        put("camera_id", cameraId)
        put("physical_id", physicalId ?: JSONObject.NULL)
        put("width", width)
        put("height", height)
        put("fps", fps)
        put("codec", codecName)
        put("bitrate_kbps", bitrateKbps)
        put("keyframe_interval_sec", 2)
        put("zoom_ratio", zoomRatio)
        put("exposure_mode", exposureMode)
        put("ev_compensation", evCompensation)
        put("manual_iso", manualIso)
        put("manual_exposure_ns", manualExposureNs)
        put("ae_lock", aeLock)
        put("focus_mode", focusMode)
        put("manual_focus_diopters", manualFocusDiopters)
        put("white_balance_mode", wbMode)
        put("manual_kelvin", manualKelvin)
        put("awb_lock", awbLock)
        put("stabilization", stabilization)
        put("torch_enabled", torchEnabled)
        put("torch_strength", torchStrength)
        put("hdr_enabled", hdrEnabled)
        put("rotation_deg", 0)
        put("mirror_horizontal", false)
        put("mirror_vertical", false)
        put("audio_enabled", audioEnabled)
    }

    /**
     * Also clears the JPEG active flags, so setDemand sees JPEG output as absent until a new
     * reader is attached.
     */
    private fun closeJpegReader() {
        runCatching { jpegReader?.close() }
        jpegReader = null
        activeVideoMjpeg = false
        activeHttpJpeg = false
    }

    /**
     * Closes the session before the device and then stops the encoder, leaving the thread running
     * for a later reopen.
     */
    private fun closeCameraOnly() {
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        encoder.stop()
        activeVideoEnc = false
        closeJpegReader()
    }

    /**
     * After this, ensureThread can create a new thread, but the executor stays shut down.
     */
    fun stop() {
        closeCameraOnly()
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
        executor.shutdown()
    }

    /**
     * Starts at 512 KiB and only grows, reused across frames by the JPEG callback on the camera
     * thread.
     */
    private var jpegDirectBuf: ByteBuffer = ByteBuffer.allocateDirect(1024 * 512)
}
