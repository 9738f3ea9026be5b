/*
 * Orders scanned camera profiles by pixel area, smallest first, multiplying as Long so width times
 * height cannot overflow Int.
 */
package com.lorroto.android.camera

class AreaOrderComparator : Comparator<CameraCapabilityInspector.ScannedProfile> {
    override fun compare(a: CameraCapabilityInspector.ScannedProfile, b: CameraCapabilityInspector.ScannedProfile): Int {
        return compareValues(a.width.toLong() * a.height, b.width.toLong() * b.height)
    }
}
