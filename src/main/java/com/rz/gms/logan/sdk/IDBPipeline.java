/*
 * Contract for a serial action queue that runs actions immediately, after a delay, at the front,
 * or tagged with a code. Actions tagged with a code can later be removed by that code. It also
 * covers shutdown and pausing the worker with lock and wake.
 */
package com.rz.gms.logan.sdk;

import android.os.Handler;

/**
 * Pipeline接口
 */
public interface IDBPipeline {

    void queueEvent(InvokingPipeline.Action action);

    void queueEvent(InvokingPipeline.Action action, int time);

    /**
     * InvokingPipeline puts the action at the head of the queue whatever the flag's value.
     */
    void queueEvent(InvokingPipeline.Action action, boolean sync);

    /**
     * @param type   类型
     * @param action 执行方法
     */
    void queueEvent(int type, InvokingPipeline.Action action);

    void removeMessageByWhat(int what);

    /**
     * 退出
     */
    void quit();

    /**
     * 获取执行对象
     */
    Handler getHandler();

    /**
     * 锁住自己
     */
    void lock();

    /**
     * 唤醒
     */
    void wake();

}
