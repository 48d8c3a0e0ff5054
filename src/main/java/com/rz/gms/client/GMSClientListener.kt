/*
 * Receives the client's events: connection state and reason changes, peer messages, peers' online
 * status and attribute changes, and token expiry.
 */
package com.rz.gms.client

import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.user.GMSAttributeWithState

interface GMSClientListener {
    fun onConnectionStateChanged(code: Int, reason: Int)

    fun onMessageReceived(message: GMSMessage?, userId: String)

    /**
     * uid to 0 online or 1 offline.
     */
    fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>)

    fun onTokenExpired()

    fun onPeersUserAttributesChanged(userAttributes: Map<String, List<GMSAttributeWithState>>)
}
