/*
 * Internal value for one point's position, RGB color, alpha, radius and visibility; the defaults
 * describe a hidden point.
 */
package com.lorroto.android

internal data class ProjectedWavePoint(
    val x: Float = 0f,
    val y: Float = 0f,
    val r: Int = 0,
    val g: Int = 0,
    val b: Int = 0,
    val alpha: Float = 0f,
    val radius: Float = 1f,
    val visible: Boolean = false
)
