/*
 * Declares one callback per event type emitted by CollectLogInfoWrapper. Each callback receives
 * the full mutable field map, with the common arguments already merged.
 */
package com.rz.gms.statistics

import java.util.HashMap

/**
 * Description: 日志采集服务
 */
interface LogCollectApi {

    fun whenLogin(args : HashMap<Any,Any>) // 开始登录

    fun loginResult(args : HashMap<Any,Any>) // 登录结果

    fun whenLogout(args : HashMap<Any,Any>) // 用户注销

    fun whenJoinChannel(args : HashMap<Any,Any>) // 加入频道

    fun whenLeaveChannel(args : HashMap<Any,Any>) // 离开频道

    fun whenUserAttributes(args : HashMap<Any,Any>) // 用户属性方法

    fun whenChannelAttributes(args : HashMap<Any,Any>) // 频道属性方法

    fun whenConnectState(args : HashMap<Any,Any>) // 连接状态改变

}
