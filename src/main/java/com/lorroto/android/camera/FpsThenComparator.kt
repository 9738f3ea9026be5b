/*
 * Wraps another profile comparator and breaks its ties by maxFps ascending; for example, two
 * 1920×1080 profiles under area ordering fall back to comparing frame rates.
 */
package com.lorroto.android.camera

class FpsThenComparator(private val previous: Comparator<CameraCapabilityInspector.ScannedProfile>) :
        Comparator<CameraCapabilityInspector.ScannedProfile> {
    override fun compare(a: CameraCapabilityInspector.ScannedProfile, b: CameraCapabilityInspector.ScannedProfile): Int {
        val base = previous.compare(a, b)
        return when {
            base != 0 -> base
            else -> compareValues(a.maxFps, b.maxFps)
        }
    }
}
