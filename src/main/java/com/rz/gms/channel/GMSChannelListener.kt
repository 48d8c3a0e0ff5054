/*
 * Receives a channel's pushes: messages with their sender, and the channel's updated attribute
 * list.
 */
package com.rz.gms.channel

import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.connect.bean.GMSMessage

interface GMSChannelListener {
    fun onMessageReceived(message: GMSMessage, fromMember: String)

    fun onAttributesUpdated(attributes: MutableList<GMSChannelAttribute>)
}
