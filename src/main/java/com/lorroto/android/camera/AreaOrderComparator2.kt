/*
 * Sorts scanned profiles by width times height ascending, computed as Long to avoid Int overflow.
 */
package com.lorroto.android.camera

class AreaOrderComparator2 : Comparator<CameraCapabilityInspector.ScannedProfile> {
    override fun compare(a: CameraCapabilityInspector.ScannedProfile, b: CameraCapabilityInspector.ScannedProfile): Int {
            return compareValues(a.width.toLong() * a.height, b.width.toLong() * b.height)
    }
}
