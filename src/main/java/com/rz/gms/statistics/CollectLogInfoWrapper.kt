/*
 * Builds one flat key-value map for each connection event and hands it to the LogCollectApi held
 * by LoganUtilWrapper. The events are login start and result, logout, channel join and leave, user
 * and channel attribute calls, and connection state changes. Each method fills its own keys, then
 * merges the shared commonArgs map, then forwards the map, so a value set with setCommonLog
 * appears in every later event until it is cleared or overwritten. Join and leave events are
 * paired through channelSessionIdMap. The login result reads getServers and
 * connectServerStartStamp, which callers must set beforehand.
 */
package com.rz.gms.statistics

import com.rz.gms.bean.LoginParams
import com.rz.gms.connect.Connect
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.LogTypeConstant.LogKey
import com.rz.gms.statistics.LogTypeConstant.LogType

import java.util.HashMap
import java.util.UUID

/**
 * Description: 收集日志信息封装
 */
class CollectLogInfoWrapper {

    // 通用参数的map
    private val commonArgs = hashMapOf<Any, Any>()

    // 记录channel对应的sessionId
    private val channelSessionIdMap = hashMapOf<String, String>()

    // 设置通用参数
    fun setCommonLog(key: String, value: String) {
        // Replaces any earlier value for the same key, and the value is merged into every event
        // built after this call.
        commonArgs[key] = value
    }

    // 清空通用参数
    fun clearCommonLog() {
        // Drops all shared keys, including clientSessionId, so later events carry only their own
        // fields.
        commonArgs.clear()
    }

    /**
     * The LoginParams object itself goes into the map, so the sink receives it as a nested value
     * rather than as separate fields.
     */
    fun startLoginLogWrap(loginParams: LoginParams) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.StartLogin
        args[LogKey.key_loginParams] = loginParams

        // 合并通用参数
        args.putAll(commonArgs)

        // Nothing is written until LoganUtilWrapper.init has run, as logCollectApi is null until then.
        LoganUtilWrapper.logCollectApi?.whenLogin(args)
    }

    // 记录登录的结果
    fun loginResultLogWrap(result: Int, errorCode: Int, totalElapsed: Long) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.LoginResult
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode
        args[LogKey.key_totalElapsed] = totalElapsed

        // 记录细分阶段
        val elapsedMap = hashMapOf<Any, Any>()
        // Copied as is, so it stays -1 unless a caller has stored the server fetch time before the
        // result is logged.
        elapsedMap[LogKey.key_getServers] = getServers
        // Computed only on success with a positive start stamp: a stamp of 1000 ms and a current
        // time of 1500 ms give 500. A failure or an unset stamp of -1 gives -1. The stamp is not
        // reset here.
        elapsedMap[LogKey.key_connectServer] = if (
            result == LogEnum.result_success && connectServerStartStamp > 0
        ) System.currentTimeMillis() - connectServerStartStamp
        else -1L // 登录失败则记录-1

        // Stage timings go in as a nested map under elapsedInfo, not as top-level keys.
        args[LogKey.key_elapsedInfo] = elapsedMap

        // 合并通用参数
        args.putAll(commonArgs)

        // commonArgs is merged last, so a shared key with the same name as an event key replaces
        // the event's value.
        LoganUtilWrapper.logCollectApi?.loginResult(args)
    }

    /**
     * After sending, clientSessionId is blanked in the shared map rather than removed, so events
     * after logout still carry the key, with an empty value, until a new one is set.
     */
    fun logoutLogWrap(result: Int, errorCode: Int, elapsed: Long) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.Logout
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode
        args[LogKey.key_elapsed] = elapsed

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenLogout(args)

        // 清空ClientSessionId
        setCommonLog(LogKey.key_clientSessionId, "")
    }

    /**
     * Each join stores a fresh random id for the channel. Joining the same channel twice replaces
     * the earlier id, and the later leave reports the newer one.
     */
    fun joinChannelLogWrap(channelId: String, result: Int, errorCode: Int, elapsed: Long) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.JoinChannel
        args[LogKey.key_channelId] = channelId
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode
        args[LogKey.key_elapsed] = elapsed

        // 生成新的channelSessionId
        createSessionId().apply {
            // The label is needed because inside apply, this refers to the new id string.
            this@CollectLogInfoWrapper.channelSessionIdMap[channelId] = this
            args[LogKey.key_channelSessionId] = this
        }

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenJoinChannel(args)
    }

    /**
     * Takes the id stored by the matching join and removes it, so a second leave, or a leave with
     * no join, reports an empty channelSessionId.
     */
    fun leaveChannelLogWrap(channelId: String, result: Int, errorCode: Int, elapsed: Long) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.LeaveChannel
        args[LogKey.key_channelId] = channelId
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode
        args[LogKey.key_elapsed] = elapsed

        // 使用并移除join时的sessionId
        channelSessionIdMap.remove(channelId).apply { // 防止空指针
            args[LogKey.key_channelSessionId] = this ?: ""
        }

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenLeaveChannel(args)
    }

    /**
     * Uses the same field layout as channelAttributesLogWrap, but the event is tagged
     * UserAttributes.
     */
    fun userAttributesLogWrap(action: String, interfaceName: String, result: Int, errorCode: Int) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.UserAttributes
        args[LogKey.key_action] = action
        args[LogKey.key_interfaceName] = interfaceName
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenUserAttributes(args)
    }

    fun channelAttributesLogWrap(
        action: String,
        interfaceName: String,
        result: Int,
        errorCode: Int
    ) {
        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.ChannelAttributes
        args[LogKey.key_action] = action
        args[LogKey.key_interfaceName] = interfaceName
        args[LogKey.key_result] = result
        args[LogKey.key_errorCode] = errorCode

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenChannelAttributes(args)
    }

    /**
     * Both timing fields are public vars set by callers and read only by loginResultLogWrap; -1
     * means not measured.
     */
    var getServers: Long = -1 // 记录拉取站点的耗时

    // 记录连接开始的时间戳，用于在连接成功的时候得出耗时
    var connectServerStartStamp: Long = -1

    /**
     * Translates the Connect constants into this log's own codes. A state or reason with no
     * matching branch is logged as -1. Both the logging-in and the reconnect-logging-in reasons
     * map to Login (1).
     */
    fun connectStateLogWrap(state: Int, reason: Int) {
        var mState = -1
        var mReason = -1
        when (state) {
            Connect.CONNECTION_STATE_CONNECTED -> mState = ConnectCode.Connected.code
            Connect.CONNECTION_STATE_CONNECTING -> mState = ConnectCode.Connecting.code
            Connect.CONNECTION_STATE_DISCONNECTED -> mState = ConnectCode.Disconnected.code
            Connect.CONNECTION_STATE_RECONNECTING -> mState = ConnectCode.Reconnecting.code
        }

        when (reason) {
            Connect.CONNECTION_CHANGE_REASON_LOGINING,
            Connect.CONNECTION_CHANGE_REASON_RECONECT_LOGINING -> mReason = ConnectReason.Login.code
            Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS -> mReason = ConnectReason.LoginSuccess.code
            Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE -> mReason = ConnectReason.LoginFailure.code
            Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT -> mReason = ConnectReason.LoginTimeout.code
            Connect.CONNECTION_CHANGE_REASON_INTERRUPTED -> mReason = ConnectReason.Interrupted.code
            Connect.CONNECTION_CHANGE_REASON_LOGOUT -> mReason = ConnectReason.Logout.code
            Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN -> mReason = ConnectReason.RemoteLogin.code
            Connect.CONNECTION_CHANGE_REASON_TOKEN -> mReason = ConnectReason.TokenError.code
        }

        val args = hashMapOf<Any, Any>()
        args[LogKey.key_type] = LogType.ConnectState
        args[LogKey.key_state] = mState
        args[LogKey.key_reason] = mReason

        // 合并通用参数
        args.putAll(commonArgs)

        LoganUtilWrapper.logCollectApi?.whenConnectState(args)
    }

    // 连接状态码
    enum class ConnectCode(val code: Int) {
        /**
         * These codes, not the Connect constants, are what the log carries under state.
         */
        Disconnected(1), Connecting(2), Connected(3), Reconnecting(4)
    }

    /**
     * Codes logged under reason by connectStateLogWrap.
     */
    enum class ConnectReason(val code: Int) {
        Login(1),  //正在登陆
        LoginSuccess(2), //登陆成功
        LoginFailure(3), //登陆失败
        LoginTimeout(4), //登陆超时
        Interrupted(5),  //断网
        Logout(6),   //注销
        BannedByServer(7), //被服务器ban
        RemoteLogin(8),     //在别处登录了
        SessionExpired(9),    //会话已经过期
        TokenError(10)      //token错误
    }

    /**
     * A random UUID string, so ids from separate joins do not repeat in practice.
     */
    fun createSessionId():String = UUID.randomUUID().toString()
}
