/*
 * Runs one channel by sending joinChannel, leaveChannel, channelMessage and getChannelMembers
 * requests, each carrying the channel id, through the login state's request, and turning the
 * answers into ResultCallback results. Join and leave change the channel state only on answer code
 * 0. The state is marked disconnected when the connection is lost, and such a channel is joined
 * again by rejoin after the next successful login. Pushes reach the channel through its internal
 * methods, which forward to the listener until releaseImpl clears it.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.Connect
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.utils.DBAckResultUtils
import com.rz.gms.utils.LogUtils
import org.json.JSONObject

/**
 * A channel over the login state's connection: its requests name the channel, and the login state
 * hands it the channel's pushes.
 */
class GMSChannelImpl(
    channelId: String,
    listener: GMSChannelListener,
    private val loginClient: GMSClientImplLoginState,
    userModelInfo: UserModel
) : GMSChannel(channelId, listener, loginClient, userModelInfo) {

    override val id: String
        get() = channelId

    /**
     * The state changes only on answer code 0, so a failed join leaves it as it was.
     */
    override fun joinImpl(resultCallback: ResultCallback<Void>) {
        loginClient.request("joinChannel", JSONObject().put("channelId", channelId)) {
            DBAckResultUtils.execVoidResult(it, resultCallback, "JOIN_CHANNEL_ERR") { code ->
                if (code == 0) channelState = STATE_JOINED
            }
        }
    }

    override fun leaveImpl(resultCallback: ResultCallback<Void>) {
        loginClient.request("leaveChannel", JSONObject().put("channelId", channelId)) {
            DBAckResultUtils.execVoidResult(it, resultCallback, "LEAVE_CHANNEL_ERR") { code ->
                if (code == 0) channelState = STATE_IDEL
            }
        }
    }

    /**
     * The message is sent as the JSON from Connect.messageToJson, next to the channel id.
     */
    override fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("channelId", channelId).put("message", Connect.messageToJson(gmsMessage))
        loginClient.request("channelMessage", data) {
            DBAckResultUtils.execVoidResult(it, resultCallback, "CHANNEL_MESSAGE_ERR")
        }
    }

    /**
     * With the listener null, pushes that arrive later are dropped by the null-safe calls below.
     */
    override fun releaseImpl() {
        listener = null
    }

    override fun getChannelMembersImpl(resultCallback: ResultCallback<MutableList<String>>) {
        loginClient.request("getChannelMembers", JSONObject().put("channelId", channelId)) {
            if (!DBAckResultUtils.checkResponseError(it, "GET_MEMBERS_ERR", resultCallback)) {
                val members = (it[1] as JSONObject).optJSONArray("members")
                // A missing members array gives an empty list; the size is then 0, so the !! is
                // never reached.
                resultCallback.onSuccess(MutableList(members?.length() ?: 0) { i -> members!!.getString(i) })
            }
        }
    }

    internal fun onMessageReceived(message: GMSMessage, fromMember: String) {
        listener?.onMessageReceived(message, fromMember)
    }

    internal fun onAttributesUpdated(attributes: MutableList<GMSChannelAttribute>) {
        listener?.onAttributesUpdated(attributes)
    }

    /**
     * The connection was lost: a joined channel is disconnected until it is joined again.
     */
    internal fun onConnectionInterrupted() {
        if (channelState == STATE_JOINED) {
            channelState = STATE_DISCONNECTED
        }
    }

    /**
     * The user is logged in again: a disconnected channel joins again.
     */
    internal fun rejoin() {
        // Only channels cut off by onConnectionInterrupted are joined again; idle ones, such as
        // those reset by a logout, stay idle.
        if (channelState == STATE_DISCONNECTED) {
            join(object : ResultCallback<Void> {
                override fun onSuccess(responseInfo: Void?) {
                    LogUtils.i(TAG, "channel $channelId joined again")
                }

                override fun onFailure(errorInfo: ErrorInfo) {
                    LogUtils.e(TAG, "channel $channelId not joined again: ${errorInfo.errorDescription}")
                }
            })
        }
    }

    private companion object {
        const val TAG = "GMSChannel"
    }
}
