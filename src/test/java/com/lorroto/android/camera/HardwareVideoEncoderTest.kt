/*
 * Checks that HardwareVideoEncoder retries configuration with looser formats when the codec
 * refuses one. Each run registers a shadow H.264 encoder whose onConfigured throws for any format
 * a predicate matches, then returns the last format it accepted.
 */
package com.lorroto.android.camera

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class HardwareVideoEncoderTest {
    /** Starts an H.264 encoder on a codec that refuses every format that [refuses] matches. */
    private fun configuredFormat(refuses: (MediaFormat) -> Boolean): MediaFormat? {
        // Stays null if every format is refused.
        var configured: MediaFormat? = null
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) { output.put(input) }
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    // Throwing here rejects the format, which the encoder sees as a failed
                    // configure.
                    require(!refuses(format)) { "format refused" }
                    configured = format
                }
            }),
        )
        // A failed start is swallowed, since only the accepted format matters.
        runCatching { HardwareVideoEncoder().start(1280, 720, 60, 8000, useHevc = false) }
        return configured
    }

    @Test fun eachRefusedFormatFallsBackToALooserOne() {
        // With nothing refused, the accepted format asks for Constrained Baseline at level 4.2.
        val strict = configuredFormat { false }!!
        assertEquals(CodecProfileLevel.AVCProfileConstrainedBaseline, strict.getInteger(MediaFormat.KEY_PROFILE))
        assertEquals(CodecProfileLevel.AVCLevel42, strict.getInteger(MediaFormat.KEY_LEVEL))

        // Refusing any format with a profile leads to one that still sets a QP ceiling.
        val noProfile = configuredFormat { it.containsKey(MediaFormat.KEY_PROFILE) }!!
        assertTrue(noProfile.containsKey(MediaFormat.KEY_VIDEO_QP_MAX))

        // Refusing both a profile and a QP ceiling leads to one that keeps a bitrate mode.
        val noQp = configuredFormat { it.containsKey(MediaFormat.KEY_PROFILE) || it.containsKey(MediaFormat.KEY_VIDEO_QP_MAX) }!!
        assertTrue(noQp.containsKey(MediaFormat.KEY_BITRATE_MODE))
        assertFalse(noQp.containsKey(MediaFormat.KEY_VIDEO_QP_MAX))

        // Refusing any bitrate mode leads to a format without low latency, with 8000 kbps given as
        // 8,000,000 bit/s.
        val safe = configuredFormat { it.containsKey(MediaFormat.KEY_BITRATE_MODE) }!!
        assertFalse(safe.containsKey(MediaFormat.KEY_LOW_LATENCY))
        assertEquals(8_000_000, safe.getInteger(MediaFormat.KEY_BIT_RATE))
    }

    @Test fun aCodecThatRefusesEveryFormatFailsTheStart() {
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {}
                // Every configure throws, so no format is accepted.
                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) = throw IllegalArgumentException("no")
            }),
        )
        val encoder = HardwareVideoEncoder()
        assertTrue(runCatching { encoder.start(1280, 720, 30, 4000, useHevc = false) }.isFailure)
        // stop after a failed start must not throw, or the test fails.
        encoder.stop()
    }
}
