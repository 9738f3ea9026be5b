/*
 * Uses the wrapped comparator first and compares maxFps, lowest first, only when it returns zero,
 * such as for two profiles of equal pixel area.
 */
package com.lorroto.android.camera

class FpsThenComparator2(private val previous: Comparator<CameraCapabilityInspector.ScannedProfile>) :
        Comparator<CameraCapabilityInspector.ScannedProfile> {
    override fun compare(a: CameraCapabilityInspector.ScannedProfile, b: CameraCapabilityInspector.ScannedProfile): Int {
            val base = previous.compare(a, b)
            return when {
                base != 0 -> base
                else -> compareValues(a.maxFps, b.maxFps)
            }
        }
}
