package com.rz.gms.client

import android.content.Context

import com.rz.gms.AndroidLogImpl
import com.rz.gms.BuildConfig
import com.rz.gms.GMSManager
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.invite.InvitationManager
import com.rz.gms.user.GMSAttribute
import com.rz.gms.utils.LogUtils

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

/**
 * GMS client class，The interface provided to the business to use, including connection, Message sending and receiving related methods
 */
abstract class GMSClient {
    companion object {
        /**
         * Filter levels for setLogFilter, passed as they are to LogUtils.filter.
         */
        const val LOG_FILTER_OFF = 0x10
        const val LOG_FILTER_INFO = 0x12
        const val LOG_FILTER_WARNING = 0x14
        const val LOG_FILTER_ERROR = 0x15
        const val LOG_FILTER_ASSERT = 0x16

        /**
         * Create GMS client instance.
         *
         * @param context context
         * @param appId app ID
         * @param options configuration parameters, can be null
         * @param gmsClientListener client listener
         *
         * @return create GMS client instance
         */
        @JvmStatic
        fun createInstance(context: Context, appId: String, options: Options?, gmsClientListener: GMSClientListener): GMSClient {
            // The Android log backend is installed before the instance is built so logging from
            // creation on goes through it.
            LogUtils.setLogInterface(AndroidLogImpl())
            return GMSManager.createGMSInstance(context, appId, options, gmsClientListener)
        }

        /**
         * Get SDK version number
         *
         * @return SDK version
         */
        @JvmStatic
        fun getSdkVersion(): String {
            // The library's version name, the same on every call.
            return BuildConfig.VERSION_NAME
        }
    }

    /**
     * Release the GMSClient instance and perform the cleanup
     */
    abstract fun release()

    /**
     * Log in
     *
     * @param loginParams Login token
     * @param result result callback
     */
    abstract fun login(loginParams: LoginParams, result: ResultCallback<Void>)

    /**
     * Log off
     *
     * @param result result callback
     */
    abstract fun logout(result: ResultCallback<Void>)

    /**
     * Create GMSChannel instance
     *
     * @param channelId channel Id
     * @param listener channel listener
     *
     * @return GMSChannel subclass based on protocol
     */
    abstract fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel?

    /**
     * Create GMSMessage instance
     *
     * @param text  text
     *
     * @return GMSMessage subclass instance based on protocol
     */
    abstract fun createMessage(text: String): GMSMessage

    /**
     * Create GMSMessage instance
     *
     * @param buffer A ByteBuffer containing the data of the message
     *
     * @return GMSMessage subclass instance based on protocol
     */
    abstract fun createMessage(buffer: ByteBuffer): GMSMessage

    /**
     * Create message instance
     */
    abstract fun createMessage(): GMSMessage

    /**
     * Point-to-point message, send a message to a specific user
     *
     * @param peerId  peerID
     * @param message message to send
     * @param options SendMessageOptions
     * @param resultCallback result callback
     */
    abstract fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions = SendMessageOptions(false, false), resultCallback: ResultCallback<Void>)

    /**
     * set channel attributes in a batch
     *
     * @param channelId      channel id
     * @param list           list of channel attribute
     * @param options        channel options
     * @param resultCallback result callback
     */
    abstract fun setChannelAttributes(channelId: String, list: MutableList<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    /**
     * add or update channel attribute item
     *
     * @param channelId      channel id
     * @param gmsChannelAttribute channel attribute
     * @param options        channel options
     * @param resultCallback result callback
     */
    abstract fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    /**
     * delete channel attributes by keys in a batch
     *
     * @param channelId      channel id
     * @param attributeKeys  list of attribute keys
     * @param options        channel options
     * @param resultCallback result callback
     */
    abstract fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    /**
     * clear all channel attributes
     *
     * @param channelId      channel id
     * @param options        channel options
     * @param resultCallback result callback
     */
    abstract fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    /**
     * get channel attributes
     *
     * @param channelId      channel id
     * @param resultCallback result callback
     */
    abstract fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>)

    /**
     * get channel attributes by keys
     *
     * @param channelId      channel id
     * @param attributeKeys  list of attribute keys
     * @param resultCallback result callback
     */
    abstract fun getChannelAttributesByKeys(channelId: String, attributeKeys: MutableList<String>, resultCallback: ResultCallback<MutableList<GMSChannelAttribute>>)

    /**
     * get channel's member count by channel IDs in a batch
     *
     * @param channelIds     list of channel id
     * @param resultCallback result callback
     */
    abstract fun getChannelMemberCount(channelIds: MutableList<String>, resultCallback: ResultCallback<MutableMap<String, Int>>)

    /**
     * Set local user attibutes in batch
     * @param attrs list of user attributes
     * @param resultCallback result callback
     */
    abstract fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>)

    /**
     * Add or update local user attibutes in batch
     * @param attrs list of user attributes
     * @param resultCallback result callback
     */
    abstract fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>)

    /**
     * Delete local user attributes by keys in a batch
     * @param attrs list of user attributes keys
     * @param resultCallback result callback
     */
    abstract fun deleteLocalUserAttributesByKeys(attrs: List<String>, resultCallback: ResultCallback<Void>)

    /**
     * Clear local user attributes
     * @param resultCallback result callback
     */
    abstract fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>)

    /**
     * get peers user attibutes in batch
     * @param userId userId
     * @param resultCallback result callback
     */
    abstract fun getUserAttributes(userId: String, resultCallback: ResultCallback<MutableList<GMSAttribute>>)

    /**
     * get online users attibutes by specified keys in batch
     * @param userId 用户Id
     * @param attributeKeys keys of attributes
     * @param resultCallback result callback
     */
    abstract fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<MutableList<GMSAttribute>>)

    /**
     * Obtain the user's subscription status
     * @param state Subscription status
     * @param resultCallback result callback
     */
    abstract fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<MutableSet<String>>)

    /**
     * The online status of the query user
     * @param userIds set of users you want to query
     * @param resultCallback result callback
     */
    abstract fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, Boolean>>)

    /**
     * Subscribe to the online status of the user
     * @param userIds set of users you want to query
     * @param resultCallback result callback
     */
    abstract fun subscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>)

    /**
     * Unsubscribe from the online status of the user
     * @param userIds set of users you want to query
     * @param resultCallback result callback
     */
    abstract fun unsubscribePeersOnlineStatus(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>)

    /**
     * Renew Token
     * @param params Login token
     * @param resultCallback result callback
     */
    abstract fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>)

    /**
     * Get the call invitation manager
     */
    abstract fun getGMSCallManager(): InvitationManager?

    /**
     * Set the log file path
     *
     * @param filePath Enter the full path of the SDK log file (including file names and suffixes)
     */
    fun setLogFile(filePath: String) {
        // The path must include the file name and suffix, as LogUtils.init receives it as it is.
        LogUtils.init(filePath)
    }

    /**
     * Log Filter level
     * @param filter Filter level
     * @return return 0
     */
    fun setLogFilter(filter: Int): Int {
        // Any int is stored without checking against the LOG_FILTER constants, and 0 is returned
        // every time.
        LogUtils.filter = filter
        return 0
    }

    /**
     * Log size
     * @param fileSizeInKBytes Log size
     * @return return 0
     */
    fun setLogFileSize(fileSizeInKBytes: Int): Int {
        // The size limit goes to LogUtils, and 0 is returned every time.
        LogUtils.fileSizeInKBytes = fileSizeInKBytes
        return 0
    }

    /**
     * 获取GMSClient的调试数据
     */
    abstract fun getDebugInfo(): ClientDebugInfo

    /**
     * 订阅指定用户的属性通道
     * @param userIds 要订阅的一个或多个用户
     * @param resultCallback 调用方式的回调
     */
    abstract fun subscribePeersUserAttributes(userIds: MutableSet<String>, resultCallback: ResultCallback<Void>)

    /**
     * 取消订阅指定用户的属性通道
     * @param userIds 一个或多个用户Id
     * @param resultCallback 调用方式的回调
     */
    abstract fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>)

    /**
     * 获取指定用户的all属性
     * @param userIds 要获取属性值的一个或多个用户
     * @param resultCallback 调用方式的回调
     */
    abstract fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>)

    /**
     * 获取指定用户指定keys的属性
     * @param userIds 要获取属性值的一个或多个用户
     * @param keys    指定的keys
     * @param resultCallback 调用方式的回调
     */
    abstract fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<MutableMap<String, MutableList<GMSAttribute>>>)

}
