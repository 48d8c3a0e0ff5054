/*
 * A base class for a channel that checks login state and channel state for each public operation
 * and only then hands off to the subclass's Impl method. join and leave wrap the caller's callback
 * so that the result, error code and elapsed time are also recorded through logInfoWrapper. The
 * join limit is checked by counting JOINED channels in the login client's shared gmsChannelsList.
 * Nothing in this class changes channelState after it starts as STATE_IDEL. release removes the
 * matching entry from that shared list and then calls releaseImpl.
 */
package com.rz.gms.channel

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.statistics.CollectLogInfoWrapper
import com.rz.gms.statistics.LogTypeConstant.LogEnum
import com.rz.gms.statistics.proxy.ResultCallBackImpl

@Suppress("LeakingThis")
abstract class GMSChannel(
        channelId: String,
        listener: GMSChannelListener,
        loginClient: GMSClientImplLoginState,
        userModelInfo: UserModel
) {
    protected var channelId: String = channelId
    protected var listener: GMSChannelListener? = listener
    val STATE_IDEL: Int = 3
    val STATE_JOINED: Int = 1
    protected val STATE_DISCONNECTED: Int = 2
    /**
     * Join only goes ahead from idle or disconnected, while leave, send and member queries only go
     * ahead from joined or disconnected.
     */
    var channelState: Int = STATE_IDEL
    private var loginClient: GMSClientImplLoginState = loginClient
    protected var userModelInfo: UserModel = userModelInfo
    /**
     * This must be assigned before a join or leave callback fires, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logInfoWrapper: CollectLogInfoWrapper

    protected abstract fun joinImpl(resultCallback: ResultCallback<Void>)
    protected abstract fun leaveImpl(resultCallback: ResultCallback<Void>)
    protected abstract fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>)
    protected abstract fun releaseImpl()
    protected abstract fun getChannelMembersImpl(resultCallback: ResultCallback<MutableList<String>>)

    fun join(resultCallback: ResultCallback<Void>) {
        val startTimeStamp = System.currentTimeMillis()
        // The caller is notified first through super, and the log entry follows. Success is logged
        // with code 0, and elapsed time is measured from the startTimeStamp taken when join was
        // called.
        val result = object : ResultCallBackImpl<Void>(resultCallback) {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                logInfoWrapper.joinChannelLogWrap(channelId, LogEnum.result_success, 0, System.currentTimeMillis() - startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.joinChannelLogWrap(channelId, LogEnum.result_failed, errorInfo.errorCode, System.currentTimeMillis() - startTimeStamp)
            }
        }
        // The checks run in order: login (-2), then state (-4 if already joined), then the channel
        // limit (-3).
        if (checkLoginState(result, "JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN")) {
            if (channelState == STATE_IDEL || channelState == STATE_DISCONNECTED) {
                if (checkAllowedJoin()) {
                    joinImpl(result)
                } else {
                    result.onFailure(ErrorInfo(-3, "JOIN_CHANNEL_ERR_EXCEED_LIMIT"))
                }
            } else {
                result.onFailure(ErrorInfo(-4, "JOIN_CHANNEL_ERR_ALREADY_JOINED"))
            }
        }
    }

    /**
     * @return true for allowed, false for not allowed
     */
    private fun checkAllowedJoin(): Boolean {
        // This channel is idle or disconnected here, so it is never counted. For example, with
        // MAX_CHANNELS at 2 and two other channels joined, 2 < 2 is false and the join fails with
        // -3.
        var num = 0
        for (channel in loginClient.gmsChannelsList) {
            if (channel.channelState == STATE_JOINED) {
                num++
            }
        }
        return num < loginClient.MAX_CHANNELS
    }


    fun leave(resultCallback: ResultCallback<Void>) {
        val startTimeStamp = System.currentTimeMillis()
        val result = object : ResultCallBackImpl<Void>(resultCallback) {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                logInfoWrapper.leaveChannelLogWrap(channelId, LogEnum.result_success, 0, System.currentTimeMillis() - startTimeStamp)
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                logInfoWrapper.leaveChannelLogWrap(channelId, LogEnum.result_failed, errorInfo.errorCode, System.currentTimeMillis() - startTimeStamp)
            }
        }
        if (checkLoginState(result, "LEAVE_CHANNEL_ERR_USER_NOT_LOGGED_IN")) {
            // An idle channel cannot be left, and it gets -3 without reaching leaveImpl.
            if (channelState != STATE_JOINED && channelState != STATE_DISCONNECTED) {
                result.onFailure(ErrorInfo(-3, "LEAVE_CHANNEL_ERR_NOT_IN_CHANNEL"))
            } else {
                leaveImpl(result)
            }
        }
    }

    fun sendMessage(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) {
        // Unlike join and leave, the caller's callback is passed straight through, with no timing
        // or logging wrapper.
        if (checkLoginState(resultCallback, "CHANNEL_MESSAGE_ERR_USER_NOT_LOGGED_IN")) {
            if (channelState != STATE_JOINED && channelState != STATE_DISCONNECTED) {
                resultCallback.onFailure(ErrorInfo(-3, "CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL"))
            } else {
                sendMessageImpl(gmsMessage, resultCallback)
            }
        }
    }

    fun release() {
        // The channel is looked up by channelId, so leave runs on the registered instance with
        // that id.
        val channel = loginClient.gmsChannelsList.find { it.channelId == channelId }
        // Cleanup once the channel has been left (or was never joined)
        fun afterLeave() {
            if (channel != null) {
                loginClient.gmsChannelsList.remove(channel)
            }
            releaseImpl()
        }
        // Cleanup runs after both success and failure of leave, so the list entry is removed and
        // releaseImpl runs either way. If the state is not idle and no registered channel matches,
        // leave is not called and neither is cleanup.
        if (channelState != STATE_IDEL) {
            channel?.leave(object : ResultCallback<Void> {
                override fun onSuccess(responseInfo: Void?) {
                    afterLeave()
                }

                override fun onFailure(errorInfo: ErrorInfo) {
                    afterLeave()
                }
            })
        } else {
            afterLeave()
        }
    }

    abstract val id: String

    fun getChannelMembers(resultCallback: ResultCallback<MutableList<String>>) {
        if (checkLoginState(resultCallback, "GET_MEMBERS_ERR_USER_NOT_LOGGED_IN")) {
            if (channelState != STATE_JOINED && channelState != STATE_DISCONNECTED) {
                resultCallback.onFailure(ErrorInfo(-3, "GET_MEMBERS_ERR_NOT_IN_CHANNEL"))
            } else {
                getChannelMembersImpl(resultCallback)
            }
        }
    }

    private fun checkLoginState(result: ResultCallbackFail, msg: String): Boolean {
        // A disconnected login takes precedence and lets the call through even when isLogin is
        // false. A user who was never logged in gets -2 with msg, and false is returned only after
        // onFailure has already been invoked, so callers simply stop.
        if (userModelInfo.isLoginDisconnect) {
            return true
        } else if (!userModelInfo.isLogin) {
            result.onFailure(ErrorInfo(-2, msg))
            return false
        }
        return true
    }
}
