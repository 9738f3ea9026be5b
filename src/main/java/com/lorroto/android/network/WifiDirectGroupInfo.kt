package com.lorroto.android.network

/**
 * groupOwnerIp is never queried; the default is a fixed address.
 */
data class WifiDirectGroupInfo(
    val active: Boolean,
    val ssid: String,
    val passphrase: String,
    /** Group owner IP on typical GO-owned networks */
    val groupOwnerIp: String = "192.168.49.1"
)
