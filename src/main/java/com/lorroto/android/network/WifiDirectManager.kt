/*
 * Sets up a Wi-Fi Direct group with this device as owner and reports its name and passphrase
 * through callbacks. startGroup initializes one shared channel on the main looper, removes any
 * existing group, then calls createInternal, which creates the group and queries its details;
 * stopGroup reuses the same manager and channel.
 */
package com.lorroto.android.network

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper

/**
 * Creates a Wi-Fi Direct group with this device as group owner.
 */
class WifiDirectManager(private val context: Context) {

    private val manager: WifiP2pManager? = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null

    fun startGroup(
        onResult: (WifiDirectGroupInfo) -> Unit,
        onError: (String) -> Unit
    ) {
        val mgr = manager ?: run {
            onError("Wi-Fi Direct is not supported on this device")
            return
        }
        // The channel is created once and reused by later starts and by stopGroup.
        if (channel == null) {
            channel = mgr.initialize(context, Looper.getMainLooper(), null)
        }
        // If initialization yields no channel, the method returns without calling either callback.
        val ch = channel ?: return

        // Removing first clears a group left from an earlier start; both outcomes lead to
        // creation.
        mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                createInternal(mgr, ch, onResult, onError)
            }

            override fun onFailure(reason: Int) {
                // Create the group even if removing a previous one failed
                createInternal(mgr, ch, onResult, onError)
            }
        })
    }

    private fun createInternal(
        mgr: WifiP2pManager,
        ch: WifiP2pManager.Channel,
        onResult: (WifiDirectGroupInfo) -> Unit,
        onError: (String) -> Unit
    ) {
        mgr.createGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // The create listener carries no group details, so the name and passphrase come
                // from a follow-up asynchronous query.
                mgr.requestGroupInfo(ch) { group ->
                    if (group != null) {
                        val ssid = group.networkName ?: "DIRECT-LorroTo"
                        val pass = group.passphrase ?: ""
                        onResult(
                            WifiDirectGroupInfo(
                                active = true,
                                ssid = ssid,
                                passphrase = pass,
                                groupOwnerIp = "192.168.49.1"
                            )
                        )
                    } else {
                        // A null group is still reported as active, with a placeholder name and a
                        // hint in place of the passphrase.
                        onResult(
                            WifiDirectGroupInfo(
                                active = true,
                                ssid = "DIRECT-LorroTo",
                                passphrase = "(check Wi-Fi Direct settings)",
                                groupOwnerIp = "192.168.49.1"
                            )
                        )
                    }
                }
            }

            override fun onFailure(reason: Int) {
                onError("Failed to create Wi-Fi Direct group (code $reason). Ensure Wi-Fi is enabled.")
            }
        })
    }

    /**
     * Does nothing when the device lacks Wi-Fi Direct or startGroup never initialized a channel.
     */
    fun stopGroup() {
        val mgr = manager ?: return
        val ch = channel ?: return
        mgr.removeGroup(ch, null)
    }
}
