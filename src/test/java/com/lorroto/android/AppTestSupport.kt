/*
 * Helpers shared by the tests: launching MainActivity as Android would, waiting for the camera and
 * encoder threads, reading and driving the Compose screen through its semantics tree, and giving
 * the shadows a camera to open.
 */
package com.lorroto.android

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lorroto.android.stubs.EncoderWithInputSurface
import com.lorroto.android.stubs.P2pDevice
import com.lorroto.android.stubs.RecordingCaptureSession
import com.lorroto.android.stubs.ShadowRustNativeBridge
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.StreamConfigurationMapBuilder

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Clears the static state of the stand-in and the hardware doubles, which Robolectric keeps, and
 * paces frames as a display would: unpaused, Robolectric runs each frame at once, so the
 * backdrop's endless animation would never let the looper go idle. After each test the app is
 * closed and its last messages run: Compose's process-wide snapshot dispatcher would otherwise
 * lose a message to Robolectric's looper reset and stop recomposing in the next test.
 */
abstract class AppTest {
    @After fun closeApps() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        settle()
    }

    @Before fun resetDoubles() {
        ShadowChoreographer.setPaused(true)
        ShadowRustNativeBridge.reset()
        RecordingCaptureSession.reset()
        EncoderWithInputSurface.inputSurface = null
        EncoderWithInputSurface.encoder = null
        P2pDevice.group = null
        P2pDevice.refusal = null
    }
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

fun launchApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it; settle() }

/** Lets posted work and Compose frames run on the main looper. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Waits, in real time, for work that runs on the app's own background threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting until $what" }
        settle()
        Thread.sleep(10)
    }
    settle()
}

/** Plays the desktop: everything the native core would report goes through the app's listener. */
val desktop get() = ShadowRustNativeBridge.listener!!

/**
 * Adds a camera to Robolectric's CameraManager with the given processed sizes (1280x720 when none
 * are given); configure sets further characteristics, such as the facing.
 */
fun addCamera(id: String, vararg sizes: Size, configure: ShadowCameraCharacteristics.() -> Unit = {}) {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val map = StreamConfigurationMapBuilder.newBuilder()
    sizes.ifEmpty { arrayOf(Size(1280, 720)) }.forEach { map.addOutputSize(it) }
    shadowOf(chars).apply {
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        configure()
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, chars)
}

/** Sizes with their minimum frame durations, in the format of MediaCodec surfaces. */
fun streamMap(vararg sizes: Triple<Int, Int, Long>, highSpeed: Array<HighSpeedVideoConfiguration> = emptyArray()): StreamConfigurationMap {
    val format = 0x22 // HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED
    return StreamConfigurationMap(
        sizes.map { (w, h) -> StreamConfiguration(format, w, h, false) }.toTypedArray(),
        sizes.map { (w, h, ns) -> StreamConfigurationDuration(format, w, h, ns) }.toTypedArray(),
        emptyArray(), null, null, null, null, null, null, null, null, null, null, null, null,
        highSpeed, null, false,
    )
}

private fun MainActivity.composeView() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest

/** Robolectric's window draws nothing, and Compose lays out on draw, so a test asks for layout itself. */
@OptIn(ExperimentalComposeUiApi::class)
fun MainActivity.layOut() = composeView().measureAndLayoutForTest()

private fun MainActivity.nodes(): List<SemanticsNode> {
    val compose = composeView()
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return walk(compose.semanticsOwner.rootSemanticsNode)
}

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .map(AnnotatedString::text)

/** Every text on the screen, labels and field contents included. */
fun MainActivity.screenTexts(): List<String> = nodes().flatMap { it.texts() }

fun MainActivity.screenShows(text: String) = screenTexts().any { text in it }

fun MainActivity.click(label: String) {
    val node = nodes().first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

fun MainActivity.type(label: String, value: String) {
    val node = nodes().first { label in it.texts() && it.config.getOrNull(SemanticsActions.SetText) != null }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    settle()
}

fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}
