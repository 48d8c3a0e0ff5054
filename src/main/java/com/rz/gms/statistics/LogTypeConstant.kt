/*
 * Holds the constants that make up the event log format. LogType values go under the type key,
 * LogKey values are the JSON field names, and LogEnum holds action and result values. Changing any
 * value changes the data that readers of the log receive.
 */
package com.rz.gms.statistics

import com.rz.gms.BuildConfig

/**
 *
 * Description: 日志类型定义
 */
interface LogTypeConstant {

    /**
     * Values stored under LogKey.key_type; each one matches one CollectLogInfoWrapper method.
     */
    object LogType {
        const val StartLogin = "StartLogin"
        const val LoginResult = "LoginResult"
        const val Logout = "Logout"
        const val JoinChannel = "JoinChannel"
        const val LeaveChannel = "LeaveChannel"
        const val UserAttributes = "UserAttributes"
        const val ChannelAttributes = "ChannelAttributes"
        const val ConnectState = "ConnectState"
    }

    /**
     * loginResultLogWrap compares the result against result_success to decide whether the connect
     * time is computed.
     */
    object LogEnum {
        const val action_get = "get"
        const val action_set = "set"
        const val action_update = "update"
        const val action_delete = "delete"
        const val action_sub = "sub"
        const val action_unsub = "unsub"

        // 0表示失败,1表示成功
        const val result_success = 1
        const val result_failed = 0
    }

    object LogKey {
        const val key_sdkVer = "sdkVer"
        const val key_os = "os" // Java, Windows, Linux
        const val key_platform = "platform" // Mobile, pc
        const val key_appId = "appId"
        const val key_logVersion = "logVersion"
        const val key_deviceId = "deviceId"
        const val key_timestamp = "timestamp"
        const val key_uid = "uid"
        const val key_clientSessionId = "clientSessionId"
        const val key_type = "type"
        const val key_loginParams = "loginParams"
        const val key_totalElapsed = "totalElapsed"
        const val key_action = "action"
        const val key_result = "result"
        const val key_errorCode = "errorCode"
        const val key_getServers = "getServers"
        const val key_connectServer = "connectServer"
        /**
         * The field name in the output is interface, not interfaceName.
         */
        const val key_interfaceName = "interface"
        const val key_elapsed = "elapsed"
        const val key_elapsedInfo = "elapsedInfo"
        const val key_errorMessage = "errorMessage"
        const val key_channelId = "channelId"
        const val key_channelSessionId = "channelSessionId"
        const val key_reason = "reason"
        const val key_state = "state"
    }

    /**
     * The endpoint is chosen from BuildConfig.DEBUG once, when the object is first initialized.
     */
    object LogAPI {
        val server_address = if (BuildConfig.DEBUG)
            "https://log-center-dev.example/gms/v1/collect-logan" else "https://log-center.example/gms/v1/collect-logan"
    }
}
