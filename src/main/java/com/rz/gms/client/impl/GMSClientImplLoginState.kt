/*
 * Runs a session over one Connect at a time. Login creates the connection, attaches push handlers
 * and connection callbacks, then sends the login request, and its answer code either marks the
 * user logged in or goes to loggedOut. The connect field, the userModel flags and connectionState
 * form the shared state. loggedOut is the one place that clears connect, closes the connection and
 * tells the proxy and listener. Calls reach the server through request, wrapped by voidCall and
 * queryCall to turn answers into callback results, while pushes go to the listener or to the
 * matching channel in gmsChannelsList.
 */
package com.rz.gms.client.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.GMSSdkContext
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.impl.GMSChannelImpl
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.Connect
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.error.ErrorInfoMap
import com.rz.gms.invite.InvitationManager
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.user.GMSAttribute
import com.rz.gms.user.GMSAttributeWithState
import com.rz.gms.utils.DBAckResultUtils
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The client of a user who logs in or is logged in: it opens the connection, sends every call to
 * the server and reports the connection's states. GMSClientImpl forwards to it while the user is
 * logged in; the logout state forwards login, channel and message creation to it.
 */
class GMSClientImplLoginState(
    private val context: GMSSdkContext,
    private val appId: String,
    options: Options?,
    private val listener: GMSClientListener
) : GMSClient() {

    val MAX_CHANNELS = 20

    // every channel created and not released
    val gmsChannelsList: MutableList<GMSChannel> = CopyOnWriteArrayList()

    /**
     * Falls back to Connect.DEFAULT_SERVER when options, its envConfig or its apiServer is null.
     */
    private val server = options?.envConfig?.apiServer ?: Connect.DEFAULT_SERVER

    /**
     * Holds the uid, the token and the isLogin and isLoginDisconnect flags; each channel created
     * here gets the same instance.
     */
    private val userModel = UserModel()

    /**
     * One manager for this object's lifetime, returned by getGMSCallManager whether or not a login
     * succeeded.
     */
    private val invitationManager = InvitationManager()

    /**
     * Must be set before a login answer or loggedOut, since both call updateState on it.
     */
    private lateinit var gmsClientProxy: GMSClientImpl

    /**
     * Must be set before login, which stamps the connect start time, and before createChannel,
     * which hands it to each channel.
     */
    private lateinit var logInfoWrapper: CollectLogInfoWrapper

    // the connection of the login under way or done, null while logged out
    @Volatile
    private var connect: Connect? = null

    @Volatile
    private var connectionState = Connect.CONNECTION_STATE_DISCONNECTED

    fun setGmsClientProxy(proxy: GMSClientImpl) {
        gmsClientProxy = proxy
    }

    fun setLogInfoWrapper(logInfoWrapper: CollectLogInfoWrapper) {
        this.logInfoWrapper = logInfoWrapper
    }

    /**
     * A second login fails with -4 while a connection exists, whether it is still logging in or
     * already logged in; connect becomes null again only in loggedOut, for example after a login
     * answer with a non-zero code.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) {
        if (connect != null) {
            result.onFailure(ErrorInfo(-4, "LOGIN_ERR_ALREADY_LOGGED_IN"))
            return
        }
        // With no network the call fails before any field or state changes, with the error mapped
        // for LOGIN_ERR and REQUEST_FAILED.
        if (!context.checkNetWork()) {
            LogUtils.e(TAG, "login: no network")
            result.onFailure(ErrorInfoMap.getErrorMsg("LOGIN_ERR", DBAckResultUtils.REQUEST_FAILED))
            return
        }
        LogUtils.i(TAG, "login ${loginParams.uid} to $server")
        // Uid and token are kept in userModel because sendLogin reads them there, also when it
        // logs in again after a reconnect.
        userModel.uid = loginParams.uid
        userModel.token = loginParams.token
        val connect = Connect(server)
        // The field is set before the handlers exist, since each handler compares its own
        // connection with this field and ignores events when they differ.
        this.connect = connect
        // Pushes and connection callbacks are attached before connect() is called, so events from
        // the new connection find them.
        listenPushes(connect)
        connect.onDisconnected { onInterrupted(connect) }
        connect.onConnected { onReconnected(connect) }
        changeState(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        logInfoWrapper.connectServerStartStamp = System.currentTimeMillis()
        connect.connect()
        // The login request is sent right after connect() starts, and its answer code is handled
        // by onLoginAnswer.
        sendLogin(connect, result)
    }

    /**
     * Used by login and by onReconnected; the token comes from userModel, so a token replaced by
     * renewToken is the one sent on a later re-login.
     */
    private fun sendLogin(connect: Connect, result: ResultCallback<Void>) {
        val data = JSONObject().put("appId", appId).put("uid", userModel.uid).put("token", userModel.token)
            .put("deviceId", context.deviceId).put("deviceInfo", context.deviceInfo)
        connect.request("login", data) {
            DBAckResultUtils.execVoidResult(it, result, "LOGIN_ERR") { code -> onLoginAnswer(connect, code) }
        }
    }

    private fun onLoginAnswer(connect: Connect, code: Int) {
        // Answers from a replaced connection are ignored: if the user logs out and logs in again
        // before the first answer arrives, that answer must not touch the new session.
        if (connect !== this.connect) {
            return
        }
        // Code 0 logs in. Code 3 ends with the token reason, REQUEST_API_TIMEOUT with the login
        // timeout reason and any other code with the login failure reason, all through loggedOut.
        when (code) {
            0 -> {
                userModel.isLogin = true
                userModel.isLoginDisconnect = false
                // the client answers as logged in before the listener hears of it
                gmsClientProxy.updateState(true)
                changeState(Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
                // Only channels marked disconnected by onInterrupted join again; the copy-on-write
                // list is walked as a snapshot, so a channel added meanwhile is not visited.
                gmsChannelsList.forEach { (it as GMSChannelImpl).rejoin() }
            }
            3 -> loggedOut(Connect.CONNECTION_CHANGE_REASON_TOKEN)
            DBAckResultUtils.REQUEST_API_TIMEOUT -> loggedOut(Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT)
            else -> loggedOut(Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
        }
    }

    private fun onInterrupted(connect: Connect) {
        // Only the first loss of the current connection in a logged-in session is reported. The
        // flag stays set until a login answer with code 0 or loggedOut clears it, so further
        // disconnects are ignored.
        if (connect !== this.connect || !userModel.isLogin || userModel.isLoginDisconnect) {
            return
        }
        userModel.isLoginDisconnect = true
        // Joined channels are marked disconnected first, so the rejoin after the next successful
        // login finds them.
        gmsChannelsList.forEach { (it as GMSChannelImpl).onConnectionInterrupted() }
        changeState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
    }

    private fun onReconnected(connect: Connect) {
        // Without the disconnect flag this does nothing; a connect that does not follow
        // onInterrupted leaves the login to login itself.
        if (connect !== this.connect || !userModel.isLoginDisconnect) {
            return
        }
        changeState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_RECONECT_LOGINING)
        // No caller waits for this login, so its result is only logged; code 0 then clears the
        // flag and rejoins channels, and other codes log the user out.
        sendLogin(connect, logged("login again"))
    }

    /**
     * Ends the connection and reports the user logged out, once for each login.
     */
    private fun loggedOut(reason: Int) {
        // The connection is taken and the field cleared in one locked step. If a remoteLogin push
        // and a logout answer both call this, only the first gets a connection and the second
        // returns.
        val connect = synchronized(this) { connect.also { connect = null } } ?: return
        connect.close()
        userModel.isLogin = false
        userModel.isLoginDisconnect = false
        // Channels are set idle, so a later login's rejoin leaves them alone until join is called
        // on them.
        gmsChannelsList.forEach { it.channelState = it.STATE_IDEL }
        // The client proxy is switched to logged out before the listener hears DISCONNECTED.
        gmsClientProxy.updateState(false)
        changeState(Connect.CONNECTION_STATE_DISCONNECTED, reason)
    }

    private fun changeState(state: Int, reason: Int) {
        connectionState = state
        LogUtils.i(TAG, "connection state $state, reason $reason")
        listener.onConnectionStateChanged(state, reason)
    }

    private fun listenPushes(connect: Connect) {
        connect.on("peerMessage") {
            listener.onMessageReceived(Connect.messageFromJson(it.optJSONObject("message")), it.optString("from"))
        }
        connect.on("channelMessage") {
            // Channel pushes go to the channel whose id matches channelId; a push for a channel
            // not in the list is dropped.
            channel(it)?.onMessageReceived(Connect.messageFromJson(it.optJSONObject("message")), it.optString("from"))
        }
        connect.on("channelAttributesUpdated") {
            channel(it)?.onAttributesUpdated(toList(it.optJSONArray("attributes"), ::GMSChannelAttribute))
        }
        // Every key of the push is taken as a user id and mapped to its int value.
        connect.on("peersOnlineStatus") { status ->
            listener.onPeersOnlineStatusChanged(toMap(status) { optInt(it) })
        }
        connect.on("peersUserAttributes") { attributes ->
            listener.onPeersUserAttributesChanged(toMap(attributes) { uid ->
                val array = optJSONArray(uid) ?: JSONArray()
                List(array.length()) { i ->
                    val attribute = array.getJSONObject(i)
                    GMSAttributeWithState(attribute.optString("key"), attribute.optString("value"), attribute.optInt("state"))
                }
            })
        }
        connect.on("tokenExpired") { listener.onTokenExpired() }
        connect.on("remoteLogin") { loggedOut(Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN) }
    }

    private fun channel(push: JSONObject): GMSChannelImpl? {
        return gmsChannelsList.find { it.id == push.optString("channelId") } as GMSChannelImpl?
    }

    /**
     * Sends a request over the current connection; with none, the handler gets a transport error.
     */
    internal fun request(event: String, data: JSONObject, handler: (Array<Any>) -> Unit) {
        // The volatile field is read once, so a loggedOut on another thread cannot clear it
        // between the null check and the request.
        val connect = this.connect
        if (connect == null) {
            handler(arrayOf("NOT CONNECTED"))
        } else {
            connect.request(event, data, handler)
        }
    }

    private fun voidCall(event: String, data: JSONObject, resultCallback: ResultCallback<Void>, eventTypeError: String) {
        request(event, data) { DBAckResultUtils.execVoidResult(it, resultCallback, eventTypeError) }
    }

    private fun <T> queryCall(
        event: String,
        data: JSONObject,
        resultCallback: ResultCallback<T>,
        eventTypeError: String,
        parse: (JSONObject) -> T
    ) {
        request(event, data) {
            // The parser runs only when checkResponseError found no error, and it reads the answer
            // object from the second element of the answer array.
            if (!DBAckResultUtils.checkResponseError(it, eventTypeError, resultCallback)) {
                resultCallback.onSuccess(parse(it[1] as JSONObject))
            }
        }
    }

    /**
     * Callback for internal calls that no caller waits on; it only logs the outcome.
     */
    private fun logged(call: String) = object : ResultCallback<Void> {
        override fun onSuccess(responseInfo: Void?) {
            LogUtils.i(TAG, "$call done")
        }

        override fun onFailure(errorInfo: ErrorInfo) {
            LogUtils.e(TAG, "$call failed: ${errorInfo.errorDescription}")
        }
    }

    override fun release() {
        // Channels are set idle before release, so no later rejoin touches them.
        gmsChannelsList.forEach {
            it.channelState = it.STATE_IDEL
            it.release()
        }
        // When logged in, the server is told through logout; otherwise loggedOut ends a login
        // still under way, or returns at once when there is no connection.
        if (userModel.isLogin) {
            logout(logged("logout"))
        } else {
            loggedOut(Connect.CONNECTION_CHANGE_REASON_LOGOUT)
        }
    }

    override fun logout(result: ResultCallback<Void>) {
        // the user is logged out here whatever the server answers
        request("logout", JSONObject()) {
            DBAckResultUtils.execVoidResult(it, result, "LOGOUT_ERR") {
                loggedOut(Connect.CONNECTION_CHANGE_REASON_LOGOUT)
            }
        }
    }

    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        request("renewToken", JSONObject().put("token", params.token)) {
            // The stored token changes only on code 0, so a failed renewal keeps the old token for
            // re-logins.
            DBAckResultUtils.execVoidResult(it, resultCallback, "RENEW_TOKEN_ERR") { code ->
                if (code == 0) userModel.token = params.token
            }
        }
    }

    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? {
        // Returns null for an empty id or an id already in the list; this works while logged out
        // too, because the logout state forwards here.
        if (EmptyUtils.isEmpty(channelId) || gmsChannelsList.any { it.id == channelId }) {
            return null
        }
        val channel = GMSChannelImpl(channelId, listener, this, userModel)
        channel.logInfoWrapper = logInfoWrapper
        gmsChannelsList.add(channel)
        return channel
    }

    override fun createMessage(text: String): GMSMessage {
        return GMSMessage(text)
    }

    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        // Copies only the remaining bytes, from a duplicate: for a buffer at position 2 with limit
        // 10, 8 bytes are copied and the caller's position stays 2.
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        return GMSMessage("", bytes)
    }

    override fun createMessage(): GMSMessage {
        return GMSMessage("")
    }

    override fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("peerId", peerId).put("message", Connect.messageToJson(message))
            .put("enableOfflineMessaging", options.enableOfflineMessaging)
            .put("enableHistoricalMessaging", options.enableHistoricalMessaging)
        voidCall("peerMessage", data, resultCallback, "SEND_MESSAGE_TO_PEER_ERR")
    }

    override fun setChannelAttributes(channelId: String, list: MutableList<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        val data = channelData(channelId, options).put("attributes", toJson(list.map { it.key to it.value }))
        voidCall("setChannelAttributes", data, resultCallback, "SET_CHANNEL_ATTRIBUTES_ERR")
    }

    override fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        val data = channelData(channelId, options)
            .put("attributes", toJson(listOf(gmsChannelAttribute.key to gmsChannelAttribute.value)))
        voidCall("addOrUpdateChannelAttributes", data, resultCallback, "ADD_OR_UPDATE_CHANNEL_ATTRIBUTES_ERR")
    }

    override fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        val data = channelData(channelId, options).put("keys", JSONArray(attributeKeys))
        voidCall("deleteChannelAttributesByKeys", data, resultCallback, "DELETE_CHANNEL_ATTRIBUTES_BY_KEYS_ERR")
    }

    override fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        voidCall("clearChannelAttributes", channelData(channelId, options), resultCallback, "CLEAR_CHANNEL_ATTRIBUTES_ERR")
    }

    private fun channelData(channelId: String, options: ChannelAttributeOptions): JSONObject {
        return JSONObject().put("channelId", channelId)
            .put("enableNotificationToChannelMembers", options.enableNotificationToChannelMembers)
    }

    override fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>) {
        queryCall("getChannelAttributes", JSONObject().put("channelId", channelId), resultCallback, "GET_CHANNEL_ATTRIBUTES_ERR") {
            // A missing attributes array gives an empty list.
            toList(it.optJSONArray("attributes"), ::GMSChannelAttribute)
        }
    }

    override fun getChannelAttributesByKeys(channelId: String, attributeKeys: MutableList<String>, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>) {
        val data = JSONObject().put("channelId", channelId).put("keys", JSONArray(attributeKeys))
        queryCall("getChannelAttributesByKeys", data, resultCallback, "GET_CHANNEL_ATTRIBUTES_BY_KEYS_ERR") {
            toList(it.optJSONArray("attributes"), ::GMSChannelAttribute)
        }
    }

    /**
     * Each key of counts is a channel id mapped to its count; with no counts object the map is
     * empty.
     */
    override fun getChannelMemberCount(channelIds: MutableList<String>, resultCallback: ResultCallback<MutableMap<String, Int>>) {
        queryCall("getChannelMemberCount", JSONObject().put("channelIds", JSONArray(channelIds)), resultCallback, "GET_CHANNEL_MEMBER_COUNT_ERR") { answer ->
            toMap(answer.optJSONObject("counts")) { optInt(it) }
        }
    }

    override fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("attributes", toJson(attrs.map { it.key to it.value }))
        voidCall("setLocalUserAttributes", data, resultCallback, "SET_LOCAL_USER_ATTRIBUTES_ERR")
    }

    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("attributes", toJson(attrs.map { it.key to it.value }))
        voidCall("addOrUpdateLocalUserAttributes", data, resultCallback, "ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES_ERR")
    }

    override fun deleteLocalUserAttributesByKeys(attrs: List<String>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("keys", JSONArray(attrs))
        voidCall("deleteLocalUserAttributesByKeys", data, resultCallback, "DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS_ERR")
    }

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {
        voidCall("clearLocalUserAttributes", JSONObject(), resultCallback, "CLEAR_LOCAL_USER_ATTRIBUTES_ERR")
    }

    override fun getUserAttributes(userId: String, resultCallback: ResultCallback<MutableList<GMSAttribute>>) {
        queryCall("getUserAttributes", JSONObject().put("userId", userId), resultCallback, "GET_USER_ATTRIBUTES_ERR") {
            toList(it.optJSONArray("attributes"), ::GMSAttribute)
        }
    }

    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<MutableList<GMSAttribute>>) {
        val data = JSONObject().put("userId", userId).put("keys", JSONArray(attributeKeys))
        queryCall("getUserAttributesByKeys", data, resultCallback, "GET_USER_ATTRIBUTES_BY_KEYS_ERR") {
            toList(it.optJSONArray("attributes"), ::GMSAttribute)
        }
    }

    override fun subscribePeersUserAttributes(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("userIds", JSONArray(userIds))
        voidCall("subscribePeersUserAttributes", data, resultCallback, "SUBSCRIBE_PEERS_USER_ATTRIBUTES_ERR")
    }

    override fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("userIds", JSONArray(userIds))
        voidCall("unSubscribePeersUserAttributes", data, resultCallback, "UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES_ERR")
    }

    /**
     * Each user id in the attributes object maps to its list, which is empty when its array is
     * missing.
     */
    override fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>) {
        queryCall("getPeersUserAttributes", JSONObject().put("userIds", JSONArray(userIds)), resultCallback, "GET_PEERS_USER_ATTRIBUTES_ERR") { answer ->
            toMap(answer.optJSONObject("attributes")) { toList(optJSONArray(it), ::GMSAttribute) }
        }
    }

    override fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>) {
        val data = JSONObject().put("userIds", JSONArray(userIds)).put("keys", JSONArray(keys))
        queryCall("getPeersUserAttributesByKeys", data, resultCallback, "GET_PEERS_USER_ATTRIBUTES_BY_KEYS_ERR") { answer ->
            toMap(answer.optJSONObject("attributes")) { toList(optJSONArray(it), ::GMSAttribute) }
        }
    }

    /**
     * Each user id in status maps to its boolean, which org.json reads as false when it is absent.
     */
    override fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, Boolean>>) {
        queryCall("queryPeersOnlineStatus", JSONObject().put("userIds", JSONArray(userIds)), resultCallback, "QUERY_PEERS_ONLINE_STATUS_ERR") { answer ->
            toMap(answer.optJSONObject("status")) { optBoolean(it) }
        }
    }

    override fun subscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("userIds", JSONArray(userIds))
        voidCall("subscribePeersOnlineStatus", data, resultCallback, "SUBSCRIBE_PEERS_ONLINE_STATUS_ERR")
    }

    override fun unsubscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>) {
        val data = JSONObject().put("userIds", JSONArray(userIds))
        voidCall("unsubscribePeersOnlineStatus", data, resultCallback, "UNSUBSCRIBE_PEERS_ONLINE_STATUS_ERR")
    }

    override fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<MutableSet<String>>) {
        queryCall("queryPeersBySubscriptionOption", JSONObject().put("option", state), resultCallback, "QUERY_PEERS_BY_SUBSCRIPTION_OPTION_ERR") { answer ->
            val userIds = answer.optJSONArray("userIds") ?: JSONArray()
            // Duplicate user ids in the answer collapse into one entry of the set.
            MutableList(userIds.length()) { userIds.getString(it) }.toMutableSet()
        }
    }

    override fun getGMSCallManager(): InvitationManager? {
        return invitationManager
    }

    /**
     * Reads the current fields, so after logout the uid stays that of the last login.
     */
    override fun getDebugInfo(): ClientDebugInfo {
        return ClientDebugInfo(appId, userModel.uid, connectionState, server)
    }

    private companion object {
        const val TAG = "GMSClient"

        /**
         * Attributes on the wire: [{"key": ..., "value": ...}].
         */
        fun toJson(attributes: List<Pair<String, String>>): JSONArray {
            val array = JSONArray()
            attributes.forEach { array.put(JSONObject().put("key", it.first).put("value", it.second)) }
            return array
        }

        /**
         * Builds one item per array element from its key and value; optString reads a missing key
         * or value as an empty string.
         */
        fun <T> toList(array: JSONArray?, make: (String, String) -> T): MutableList<T> {
            // A null array gives size 0, so the !! inside the builder is never reached.
            return MutableList(array?.length() ?: 0) {
                val attribute = array!!.getJSONObject(it)
                make(attribute.optString("key"), attribute.optString("value"))
            }
        }

        /**
         * Copies every key of the object, in the order keys() returns them, into a LinkedHashMap,
         * computing each value with the receiver function. A null object gives an empty map, and
         * {"u1":0,"u2":1} read with optInt gives {u1=0, u2=1}.
         */
        fun <T> toMap(json: JSONObject?, value: JSONObject.(String) -> T): MutableMap<String, T> {
            val map = LinkedHashMap<String, T>()
            json?.keys()?.forEach { map[it] = json.value(it) }
            return map
        }
    }
}
