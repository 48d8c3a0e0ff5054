/*
 * Implements LogCollectApi by turning every event map into a JSON string through writeAndUpdate
 * and writing it to the local Logan log via LoganUtilWrapper. Every event takes that same path.
 * Only the login start also asks for an immediate upload, after its own line is written.
 */
package com.rz.gms.statistics

import com.rz.gms.statistics.LogTypeConstant.LogKey
import com.rz.gms.utils.JsonUtils

import java.util.HashMap

/**
 * Description: 使用logan包进行日志记录与采集
 */
class LogCollectLoganImp : LogCollectApi {

    override fun whenLogin(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
        // 登录时立即上传日志到服务器
        LoganUtilWrapper.updateImmediate()
    }

    override fun loginResult(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenLogout(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenJoinChannel(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenLeaveChannel(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenUserAttributes(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenChannelAttributes(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    override fun whenConnectState(args: HashMap<Any, Any>) {
        writeAndUpdate(args)
    }

    /**
     * Changes the caller's map. The timestamp is added after the common arguments were merged, so
     * it replaces any shared timestamp value.
     */
    private fun writeAndUpdate(args: HashMap<Any, Any>) {
        // 添加时间戳
        args[LogKey.key_timestamp] = System.currentTimeMillis()

        // 写入日志
        LoganUtilWrapper.writeLog(JsonUtils.GsonString(args))
    }
}
