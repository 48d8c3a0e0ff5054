package com.rz.gms

import com.rz.gms.callback.ResultCallbackFail

/**
 * Result of an asynchronous call: onSuccess with the call's data (null for Void calls), or
 * onFailure with an ErrorInfo.
 */
interface ResultCallback<T> : ResultCallbackFail {
    /**
     * responseInfo is null for Void calls, so those handlers must not read it.
     */
    fun onSuccess(responseInfo: T?)
}
