package com.rz.gms.statistics

import android.content.Context

import com.rz.gms.logan.LoganUtil
import com.rz.gms.logan.sdk.DBLogConfig

/**
 * Description: 对LoganUtil的简单封装
 *
 * @see LoganUtil
 */
object LoganUtilWrapper {

    /**
     * Shares the single LoganUtil instance; init must run before writing or sending logs.
     */
    private val loganUtil: LoganUtil = LoganUtil.getInstance()

    // 输出接口
    var logCollectApi: LogCollectApi? = null

    /**
     * 初始化
     *
     * @param context 上下文
     * @param logCollectApi 日志采集接口
     * @param config 数据库配置
     */
    fun init(context: Context, logCollectApi: LogCollectApi, config: DBLogConfig) {
        loganUtil.init(context, config)
        // Assigned after LoganUtil is initialised, so events can only be dispatched once the
        // logger is ready.
        this.logCollectApi = logCollectApi
    }

    /**
     * 获取日志文件夹路径
     */
    fun getLogDir(): String {
        return loganUtil.logDir
    }

    /**
     * 书写日志到本地文件
     *
     * @param content 日志内容
     */
    fun writeLog(content: String) {
        loganUtil.writeLog(content)
    }

    /**
     * 发送当前的接收到的未发送内容
     *
     * @param delay    延时参数
     */
    fun writeDelay(delay: Int) {
        // Passes the delay straight to sendCollect; it does not write anything itself.
        loganUtil.sendCollect(delay)
    }

    /**
     * 主动触发发送未发送的内容到服务器端,刷新操作
     */
    fun updateImmediate() {
        // 立即发送
        loganUtil.updateLogNow()
    }
}
