/*
 * Sends the SDK's info, warning and error lines to the matching android.util.Log levels, keeping
 * tag and message unchanged.
 */
package com.rz.gms

import android.util.Log
import com.rz.gms.utils.LogUtils

/**
 * SDK log output to android.util.Log.
 */
class AndroidLogImpl : LogUtils.LogInterface {
    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
