/*
 * Stands in for the client while no user is logged in. Calls that need a session fail at once, on
 * the caller's thread, through notLoggedIn with code -2. Login, release, createChannel, the
 * createMessage calls and getDebugInfo are passed to the login state, so channels and messages can
 * be made before login and the debug info shows the current connection. The login state must be
 * given through setClientLoginState before any forwarded call.
 */
package com.rz.gms.client.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.invite.InvitationManager
import com.rz.gms.user.GMSAttribute
import com.rz.gms.utils.LogUtils
import java.nio.ByteBuffer

/**
 * The client of a user who is not logged in: login, release, channel and message creation and the
 * debug info go to the login state; every other call fails as not logged in.
 */
class GMSClientImlLogoutState : GMSClient() {

    /**
     * Set by setClientLoginState; a forwarded call made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var clientLoginState: GMSClientImplLoginState

    fun setClientLoginState(clientLoginState: GMSClientImplLoginState) {
        this.clientLoginState = clientLoginState
    }

    /**
     * Logs a warning and fails with code -2; the description is the call name plus a suffix, so
     * logout gives LOGOUT_ERR_USER_NOT_LOGGED_IN.
     */
    private fun notLoggedIn(callback: ResultCallbackFail, call: String) {
        LogUtils.w(TAG, "$call: the user is not logged in")
        callback.onFailure(ErrorInfo(-2, call + "_ERR_USER_NOT_LOGGED_IN"))
    }

    /**
     * Release goes to the login state, which releases the channels and ends any login in progress.
     */
    override fun release() {
        clientLoginState.release()
    }

    /**
     * The login state does the whole login; on success it switches the client proxy itself through
     * updateState, not this object.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) {
        clientLoginState.login(loginParams, result)
    }

    /**
     * Logout with no session only fails; nothing is sent to the server.
     */
    override fun logout(result: ResultCallback<Void>) {
        notLoggedIn(result, "LOGOUT")
    }

    /**
     * Channels made here are kept in the login state's list, and the same id cannot be created
     * twice.
     */
    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? {
        return clientLoginState.createChannel(channelId, listener)
    }

    override fun createMessage(text: String): GMSMessage {
        return clientLoginState.createMessage(text)
    }

    /**
     * The login state copies the buffer's bytes without moving the caller's position.
     */
    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        return clientLoginState.createMessage(buffer)
    }

    override fun createMessage(): GMSMessage {
        return clientLoginState.createMessage()
    }

    /**
     * Messages to peers are not queued while logged out; the callback fails at once.
     */
    override fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "SEND_MESSAGE_TO_PEER")
    }

    /**
     * Every channel attribute call fails with its own call name in the description, whatever the
     * channel id.
     */
    override fun setChannelAttributes(channelId: String, list: MutableList<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "SET_CHANNEL_ATTRIBUTES")
    }

    override fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "ADD_OR_UPDATE_CHANNEL_ATTRIBUTES")
    }

    override fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "DELETE_CHANNEL_ATTRIBUTES_BY_KEYS")
    }

    override fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "CLEAR_CHANNEL_ATTRIBUTES")
    }

    override fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>) {
        notLoggedIn(resultCallback, "GET_CHANNEL_ATTRIBUTES")
    }

    override fun getChannelAttributesByKeys(channelId: String, attributeKeys: MutableList<String>, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>) {
        notLoggedIn(resultCallback, "GET_CHANNEL_ATTRIBUTES_BY_KEYS")
    }

    override fun getChannelMemberCount(channelIds: MutableList<String>, resultCallback: ResultCallback<MutableMap<String, Int>>) {
        notLoggedIn(resultCallback, "GET_CHANNEL_MEMBER_COUNT")
    }

    /**
     * Local user attribute changes are not kept for a later login; each fails as not logged in.
     */
    override fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "SET_LOCAL_USER_ATTRIBUTES")
    }

    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES")
    }

    override fun deleteLocalUserAttributesByKeys(attrs: List<String>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS")
    }

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "CLEAR_LOCAL_USER_ATTRIBUTES")
    }

    override fun getUserAttributes(userId: String, resultCallback: ResultCallback<MutableList<GMSAttribute>>) {
        notLoggedIn(resultCallback, "GET_USER_ATTRIBUTES")
    }

    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<MutableList<GMSAttribute>>) {
        notLoggedIn(resultCallback, "GET_USER_ATTRIBUTES_BY_KEYS")
    }

    /**
     * Peer queries and subscriptions fail without contacting the server.
     */
    override fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<MutableSet<String>>) {
        notLoggedIn(resultCallback, "QUERY_PEERS_BY_SUBSCRIPTION_OPTION")
    }

    override fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, Boolean>>) {
        notLoggedIn(resultCallback, "QUERY_PEERS_ONLINE_STATUS")
    }

    override fun subscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "SUBSCRIBE_PEERS_ONLINE_STATUS")
    }

    override fun unsubscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "UNSUBSCRIBE_PEERS_ONLINE_STATUS")
    }

    /**
     * A token cannot be renewed without a session; a new login carries the new token instead.
     */
    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "RENEW_TOKEN")
    }

    /**
     * No invitation manager is given out while logged out; the login state holds the one used
     * after login.
     */
    override fun getGMSCallManager(): InvitationManager? {
        return null
    }

    /**
     * Debug info comes from the login state, so it shows the app id, the last uid, the state and
     * the server even after logout.
     */
    override fun getDebugInfo(): ClientDebugInfo {
        return clientLoginState.getDebugInfo()
    }

    /**
     * Subscribing to peers' user attributes also needs a session.
     */
    override fun subscribePeersUserAttributes(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "SUBSCRIBE_PEERS_USER_ATTRIBUTES")
    }

    override fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        notLoggedIn(resultCallback, "UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES")
    }

    /**
     * Reading peers' attributes fails the same way, for example with
     * GET_PEERS_USER_ATTRIBUTES_ERR_USER_NOT_LOGGED_IN.
     */
    override fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>) {
        notLoggedIn(resultCallback, "GET_PEERS_USER_ATTRIBUTES")
    }

    override fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>) {
        notLoggedIn(resultCallback, "GET_PEERS_USER_ATTRIBUTES_BY_KEYS")
    }

    private companion object {
        const val TAG = "GMSClient"
    }
}
