/*
 * Callback interface passed to nativeInit for command JSON, camera demand and status changes.
 */
package com.lorroto.android.bridge

interface NativeEventListener {
    fun onNativeCameraCommand(commandJson: String)
    fun onNativeCameraDemandChanged(needVideo: Boolean, needHttpJpeg: Boolean)
    fun onNativeStatusChanged(status: String, connected: Boolean)
}
