/*
 * Runs Actions one at a time on its own HandlerThread. Each queue method wraps the action as a
 * Message obj, and handleMessage runs it on that thread. All queue calls and quit share the object
 * monitor and check isStart, so after quit every queue call is ignored. lock and wake pause and
 * resume the worker between actions.
 */
package com.rz.gms.logan.sdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Pipeline实现
 */
public class InvokingPipeline implements IDBPipeline {
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * True from construction until quit.
     */
    private boolean isStart = false;
    String name;

    public InvokingPipeline(String name) {
        this.name = name;
        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Action runnable = (Action) msg.obj;
                // Messages with no action object are consumed without effect.
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        isStart = true;
    }

    @Override
    public synchronized void queueEvent(Action runnable) {
        if (!isStart) {
            return;
        }
        // Uses what code 0, so removeMessageByWhat(0) also removes these.
        mHandler.sendMessage(mHandler.obtainMessage(0, runnable));
    }

    @Override
    public synchronized void queueEvent(Action runnable, int time) {
        if (!isStart) {
            return;
        }
        // time is a delay in milliseconds.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, runnable), time);
    }

    @Override
    public synchronized void queueEvent(Action runnable, boolean first) {
        if (!isStart) {
            return;
        }
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(0, runnable));
    }

    @Override
    public synchronized void queueEvent(int what, Action runnable) {
        if (!isStart) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(what, runnable));
    }

    @Override
    public synchronized void removeMessageByWhat(int what) {
        if (!isStart) {
            return;
        }
        mHandler.removeMessages(what);
    }

    @Override
    public synchronized void quit() {
        // Cleared first, under the same monitor as the queue calls, so calls racing with shutdown
        // are ignored instead of using the handler being torn down.
        isStart = false;
        if (mHandlerThread == null || mHandler == null) {
            return;
        }
        // Drops pending and delayed messages, such as LoganUtil's collect loop, before the looper
        // stops.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.interrupt();
        // quitSafely exists from API 18; older devices fall back to quit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }
        mHandlerThread = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public Handler getHandler() {
        // Returns null after quit.
        return mHandler;
    }

    @Override
    public void lock() {
        // Blocks the pipeline thread on lock until wake() is called; queued actions wait
        // meanwhile. A wake() that comes before the thread reaches this action is kept.
        synchronized (lock) {
            locked = true;
        }
        // If the pipeline has already quit, this action is not queued and locked stays true until
        // wake.
        queueEvent(new Action() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        while (locked) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void wake() {
        synchronized (lock) {
            locked = false;
            lock.notifyAll();
        }
    }

    /**
     * Monitor guarding locked; the paused worker waits on it.
     */
    private Object lock = new Object();

    /**
     * Set by lock() and cleared by wake(), both under lock.
     */
    private boolean locked;

    public interface Action {
        void run();
    }
}
