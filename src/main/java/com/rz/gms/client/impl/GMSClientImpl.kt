/*
 * Acts as the public client that forwards every call to whichever of two state objects
 * `gmsClientImpl` currently points at, starting with the logout state. `updateState` swaps that
 * reference between the login and logout objects, and both objects stay alive across switches.
 * Most asynchronous calls wrap the caller's callback in a `ResultCallBackImpl` subclass, which
 * passes the result on and then records it through the shared `CollectLogInfoWrapper`. The
 * constructor must finish first, because it validates the server URL, seeds the common log fields,
 * builds both state objects and links them before any call can use the `lateinit` fields.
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
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.InternalGMSHelper
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.invite.InvitationManager
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.proxy.GMSClientListenerImp
import com.rz.gms.statistics.proxy.ResultCallBackImpl
import com.rz.gms.user.GMSAttribute
import com.rz.gms.utils.RegexMatches
import java.nio.ByteBuffer

class GMSClientImpl: GMSClient {

    /**
     * Built once in the constructor with a wrapped listener, then given this proxy and the shared
     * log wrapper; it becomes the delegate only after `updateState(true)`.
     */
    internal lateinit var gmsClientImplLoginState:GMSClientImplLoginState

    /**
     * Holds a reference to the login state, set in the constructor; this is the delegate from
     * construction until `updateState(true)`.
     */
    internal lateinit var gmsClientImplLogoutState:GMSClientImlLogoutState

    /**
     * The current delegate, read afresh on every forwarded call, so a switch affects only calls
     * made after it. Only the constructor and `updateState` assign it here.
     */
    lateinit var gmsClientImpl: GMSClient

    //gms日志上报类
    private lateinit var logInfoWrapper: CollectLogInfoWrapper


    /**
     * Throws before any state is built if a configured API server URL fails `checkServerConfig`. A
     * null `options`, `envConfig` or `apiServer` skips validation entirely.
     */
    constructor(context: GMSSdkContext, appId: String, options: Options?,
                gmsClientListener: GMSClientListener){
        // The `!!` operators read the same properties again after the null tests, since the values
        // are not held in locals.
        if (options != null && options.envConfig != null && options.envConfig!!.apiServer != null) {
            val serverUrl = options.envConfig!!.apiServer!!
            if (!checkServerConfig(serverUrl)) {
                throw RuntimeException(" Illegal Url! Please check your serverConfig url!")
            }
        }
        //日志打点上报类的实例化
        logInfoWrapper= CollectLogInfoWrapper()
        // Common fields are attached to every log record; `uid` and `clientSessionId` start empty
        // here and are filled in by `login`.
        logInfoWrapper.setCommonLog("appId",appId)
        logInfoWrapper.setCommonLog("os", context.systemInfo)
        logInfoWrapper.setCommonLog("deviceId", context.deviceId)
        logInfoWrapper.setCommonLog("sdkVer", getSdkVersion())
        logInfoWrapper.setCommonLog("platform","native")
        logInfoWrapper.setCommonLog("uid","")
        logInfoWrapper.setCommonLog("clientSessionId","")
        // The anonymous listener calls `super` first, so the app's listener gets each connection
        // change before it is logged. `logInfoWrapper` is already assigned at this point, so the
        // override can use it.
        gmsClientImplLoginState= GMSClientImplLoginState(context,appId,options,object : GMSClientListenerImp(gmsClientListener){
            override fun onConnectionStateChanged(newState: Int, reason: Int) {
                super.onConnectionStateChanged(newState, reason)
                //连接状态变化日志上报
                logInfoWrapper.connectStateLogWrap(newState, reason)
            }
        })
        // The login state receives this outer object and the same log wrapper, so both layers
        // write to one set of common fields.
        gmsClientImplLoginState.setGmsClientProxy(this)
        gmsClientImplLoginState.setLogInfoWrapper(logInfoWrapper)
        gmsClientImplLogoutState= GMSClientImlLogoutState()
        //LogoutState持有LoginState
        gmsClientImplLogoutState.setClientLoginState(gmsClientImplLoginState)
        // Starting on the logout state means that every call before a switch is handled by the
        // logout object.
        gmsClientImpl=gmsClientImplLogoutState
        // The log directory is taken from the context's data directory and applies to the whole
        // helper, not just this client.
        InternalGMSHelper.setLogPath(context.getDataDir())
    }

    /**
     * Two patterns are tried: an http or https URL whose host is dot-separated lowercase labels
     * ending in a letters-only label, or a dotted IPv4 host whose octets are limited to 0–255,
     * with an optional numeric port in both. A single-label host with no dot fails the first
     * pattern. An octet of 256 fails the second pattern and also the first, because the last label
     * is not letters. Any trailing slash, path or uppercase letter fails both.
     */
    private fun checkServerConfig(url: String): Boolean {
        return RegexMatches.matches("^https?:\\/\\/(([a-z0-9]+|[a-z0-9]+[a-z0-9\\-_]*[a-z0-9]+)\\.)+([a-z]+)(:\\d+)?$",
            url) || RegexMatches.matches(
            "^https?:\\/\\/(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])(:\\d+)?$",
            url)
    }

    //GMSClientImpl保持持有LoginState和LogoutState
    internal fun updateState(isLogin:Boolean){
        // `true` selects the login state and `false` the logout state. Only the reference changes,
        // so whatever each state object holds is kept when switching back.
        gmsClientImpl=if(isLogin){
            gmsClientImplLoginState
        }else{
            gmsClientImplLogoutState
        }
    }


    /**
     * Only the current delegate is released; the other state object is not called here.
     */
    override fun release() {
        gmsClientImpl.release()
    }

    /**
     * `uid` and a fresh session id are written to the common log fields before the start record,
     * so the start record and every later record carry them.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) {
        logInfoWrapper.setCommonLog("uid",loginParams.uid)
        logInfoWrapper.setCommonLog("clientSessionId",logInfoWrapper.createSessionId())
        //Native统一埋点start
        logInfoWrapper.startLoginLogWrap(loginParams)
        // Both values are reset to -1 before each attempt, so numbers from an earlier login are
        // not reused.
        logInfoWrapper.getServers = -1
        logInfoWrapper.connectServerStartStamp = -1
        // Taken before delegating, so the reported duration covers the whole call. For example, a
        // start at 1000 ms and a success at 1350 ms is logged as 350 with code 0.
        val startTimeStamp=System.currentTimeMillis()
        // The login goes to whichever state is current at this moment; `updateState` changes only
        // where later calls go.
        gmsClientImpl.login(loginParams, object : ResultCallBackImpl<Void>(result){

            override fun onSuccess(responseInfo: Void?) {
                // The base class delivers the result to the caller before the outcome is logged.
                super.onSuccess(responseInfo)
                logInfoWrapper.loginResultLogWrap(LogEnum.result_success,0, System.currentTimeMillis()-startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                // On failure, the error's code is logged in place of 0, with the same elapsed-time
                // calculation.
                logInfoWrapper.loginResultLogWrap(LogEnum.result_failed,errorInfo.errorCode,System.currentTimeMillis()-startTimeStamp)

            }

        })
    }

    /**
     * Uses the same timing pattern as `login`, but leaves the `uid` and session id common fields
     * unchanged.
     */
    override fun logout(result: ResultCallback<Void>) {
        //Native统一埋点start
        val startTimeStamp=System.currentTimeMillis()
        gmsClientImpl.logout(object :ResultCallBackImpl<Void>(result)  {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                logInfoWrapper.logoutLogWrap(LogEnum.result_success,0, System.currentTimeMillis()-startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.logoutLogWrap(LogEnum.result_failed,errorInfo.errorCode,System.currentTimeMillis()-startTimeStamp)
            }

        })
    }


    /**
     * Forwarded as is; the delegate may return null, and this method passes that straight through.
     */
    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? {
        return gmsClientImpl.createChannel(channelId, listener)
    }

    /**
     * The three `createMessage` overloads forward directly without any logging.
     */
    override fun createMessage(text: String): GMSMessage {
        return gmsClientImpl.createMessage(text)
    }

    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        return gmsClientImpl.createMessage(buffer)
    }

    override fun createMessage(): GMSMessage {
        return gmsClientImpl.createMessage()
    }


    /**
     * The caller's callback is passed through unwrapped, so peer message results are not logged
     * here.
     */
    override fun sendMessageToPeer(
        peerId: String,
        message: GMSMessage,
        options: SendMessageOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.sendMessageToPeer(peerId, message, options, resultCallback)
    }


    /**
     * Only failures are logged, as `action_set` with the method name and error code. Success
     * reaches the caller through the base class alone.
     */
    override fun setChannelAttributes(
        channelId: String,
        list: MutableList<GMSChannelAttribute>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.setChannelAttributes(channelId, list,options, object : ResultCallBackImpl<Void>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_set,"setChannelAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * Failures are logged as `action_update`; the wrapper forwards success unchanged.
     */
    override fun addOrUpdateChannelAttributes(
        channelId: String,
        gmsChannelAttribute: GMSChannelAttribute,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.addOrUpdateChannelAttributes(channelId, gmsChannelAttribute, options,object : ResultCallBackImpl<Void>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_update,"addOrUpdateChannelAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * Failures are logged as `action_delete` together with the method name.
     */
    override fun deleteChannelAttributesByKeys(
        channelId: String,
        attributeKeys: List<String>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.deleteChannelAttributesByKeys(channelId, attributeKeys,options, object : ResultCallBackImpl<Void>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_delete,"deleteChannelAttributesByKeys",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * Clearing shares the `action_delete` tag with key deletion, and only the name string tells
     * the two records apart.
     */
    override fun clearChannelAttributes(
        channelId: String,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.clearChannelAttributes(channelId, options,object : ResultCallBackImpl<Void>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_delete,"clearChannelAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * A failed read is logged as `action_get`; a successful list is handed on by the base class
     * without a log record.
     */
    override fun getChannelAttributes(
        channelId: String,
        resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>
    ) {
        gmsClientImpl.getChannelAttributes(channelId, object : ResultCallBackImpl<MutableList<GMSChannelAttribute>>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_get,"getChannelAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * Failures use the same `action_get` tag as `getChannelAttributes` and differ only by name.
     */
    override fun getChannelAttributesByKeys(
        channelId: String,
        attributeKeys: MutableList<String>,
        resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>
    ) {
        gmsClientImpl.getChannelAttributesByKeys(channelId, attributeKeys, object : ResultCallBackImpl<MutableList<GMSChannelAttribute>>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.channelAttributesLogWrap(LogEnum.action_get,"getChannelAttributesByKeys",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * The member count request is forwarded with the raw callback, so its results are not logged.
     */
    override fun getChannelMemberCount(
        channelIds: MutableList<String>,
        resultCallback: ResultCallback<MutableMap<String, Int>>
    ) {
        gmsClientImpl.getChannelMemberCount(channelIds, resultCallback)
    }


    /**
     * User attribute failures go to `userAttributesLogWrap` rather than the channel log, here
     * tagged `action_set`.
     */
    override fun setLocalUserAttributes(
        attrs: List<GMSAttribute>,
        resultCallback: ResultCallback<Void>) {
        gmsClientImpl.setLocalUserAttributes(attrs,object : ResultCallBackImpl<Void>(resultCallback){

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_set,"setLocalUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }


    /**
     * Failures are tagged `action_update`.
     */
    override fun addOrUpdateLocalUserAttributes(
        attrs: List<GMSAttribute>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.addOrUpdateLocalUserAttributes(attrs, object : ResultCallBackImpl<Void>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_update,"addOrUpdateLocalUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Failures are tagged `action_delete`.
     */
    override fun deleteLocalUserAttributesByKeys(
        attributeKeys: List<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.deleteLocalUserAttributesByKeys(attributeKeys,object : ResultCallBackImpl<Void>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_delete,"deleteLocalUserAttributesByKeys",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Clearing also uses `action_delete`; the name string separates it from key deletion.
     */
    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {
        gmsClientImpl.clearLocalUserAttributes(object : ResultCallBackImpl<Void>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_delete,"clearLocalUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Failures on reading another user's attributes are tagged `action_get`.
     */
    override fun getUserAttributes(
        userId: String,
        resultCallback: ResultCallback<MutableList<GMSAttribute>>
    ) {
        gmsClientImpl.getUserAttributes(userId, object : ResultCallBackImpl<MutableList<GMSAttribute>>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_get,"getUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Same `action_get` tag as `getUserAttributes`, told apart by the name string.
     */
    override fun getUserAttributesByKeys(
        userId: String,
        attributeKeys: List<String>,
        resultCallback: ResultCallback<MutableList<GMSAttribute>>
    ) {
        gmsClientImpl.getUserAttributesByKeys(userId, attributeKeys, object : ResultCallBackImpl<MutableList<GMSAttribute>>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_get,"getUserAttributesByKeys",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * This query and the three online status methods below forward the raw callback, so nothing
     * about them is logged here.
     */
    override fun queryPeersBySubscriptionOption(
        state: Int,
        resultCallback: ResultCallback<MutableSet<String>>
    ) {
        gmsClientImpl.queryPeersBySubscriptionOption(state, resultCallback)
    }


    override fun queryPeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<MutableMap<String, Boolean>>
    ) {
        gmsClientImpl.queryPeersOnlineStatus(userIds, resultCallback)
    }


    override fun subscribePeersOnlineStatus(
        userIds: MutableSet<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.subscribePeersOnlineStatus(userIds, resultCallback)
    }


    override fun unsubscribePeersOnlineStatus(
        userIds: MutableSet<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.unsubscribePeersOnlineStatus(userIds, resultCallback)
    }


    /**
     * Returns whatever the current delegate gives, which may be null.
     */
    override fun getGMSCallManager(): InvitationManager? {
        return gmsClientImpl.getGMSCallManager()
    }


    /**
     * Debug info comes from the current state object, so it reflects whichever state is active.
     */
    override fun getDebugInfo(): ClientDebugInfo {
        return gmsClientImpl.getDebugInfo()
    }

    /**
     * Failures are tagged `action_sub`.
     */
    override fun subscribePeersUserAttributes(
        userIds: MutableSet<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.subscribePeersUserAttributes(userIds, object : ResultCallBackImpl<Void>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_sub,"subscribePeersUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Failures are tagged `action_unsub`.
     */
    override fun unSubscribePeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientImpl.unSubscribePeersUserAttributes(userIds, object : ResultCallBackImpl<Void>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_unsub,"unSubscribePeersUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Failures on bulk reads of peer attributes are tagged `action_get`.
     */
    override fun getPeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>
    ) {
        gmsClientImpl.getPeersUserAttributes(userIds, object : ResultCallBackImpl<MutableMap<String, MutableList<GMSAttribute>>>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_get,"getPeersUserAttributes",LogEnum.result_failed,errorInfo.errorCode)
            }

        })
    }


    /**
     * Uses the same `action_get` tag, with the name string marking the by-keys variant.
     */
    override fun getPeersUserAttributesByKeys(
        userIds: Set<String>,
        keys: Set<String>,
        resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>
    ) {
        gmsClientImpl.getPeersUserAttributesByKeys(userIds, keys, object : ResultCallBackImpl<MutableMap<String, MutableList<GMSAttribute>>>(resultCallback){
            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.userAttributesLogWrap(LogEnum.action_get,"getPeersUserAttributesByKeys",LogEnum.result_failed,errorInfo.errorCode)
            }
        })
    }

    /**
     * Forwarded without logging; the `uid` and session id common fields keep the values set by the
     * last `login`.
     */
    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        gmsClientImpl.renewToken(params, resultCallback)
    }

}
