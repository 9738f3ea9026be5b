/*
 * Carries nullable Wi-Fi and device IP strings plus a Wi-Fi connected flag.
 */
package com.lorroto.android

data class PhoneNetworkInfo(
    val wifiIp: String?,
    val deviceIp: String?,
    val wifiConnected: Boolean
)
