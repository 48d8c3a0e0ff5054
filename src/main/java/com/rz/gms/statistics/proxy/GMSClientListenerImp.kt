/*
 * Forwards every GMSClientListener event unchanged to the wrapped listener. Subclasses can
 * override single events to add work, then call super to keep the forwarding, without having to
 * re-implement the rest.
 */
package com.rz.gms.statistics.proxy

import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.user.GMSAttributeWithState

/**
 * The abstract class cannot be created directly. The wrapped listener receives each event this
 * class passes on, including events from overrides that call super.
 */
abstract class GMSClientListenerImp(val gmsClientListener: GMSClientListener) : GMSClientListener {
    override fun onConnectionStateChanged(code: Int, reason: Int) {
        gmsClientListener.onConnectionStateChanged(code, reason)
    }

    override fun onMessageReceived(message: GMSMessage?, userId: String) {
        gmsClientListener.onMessageReceived(message, userId)
    }

    override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>) {
        gmsClientListener.onPeersOnlineStatusChanged(peersStatus)
    }

    override fun onTokenExpired() {
        gmsClientListener.onTokenExpired()
    }

    override fun onPeersUserAttributesChanged(userAttributes: Map<String, List<GMSAttributeWithState>>) {
        gmsClientListener.onPeersUserAttributesChanged(userAttributes)
    }
}
