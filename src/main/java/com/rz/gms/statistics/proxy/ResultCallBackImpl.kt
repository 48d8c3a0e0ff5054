/*
 * Passes success and failure straight through to the wrapped ResultCallback, so subclasses can
 * override one outcome and still delegate.
 */
package com.rz.gms.statistics.proxy

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback

abstract class ResultCallBackImpl<T>(val result: ResultCallback<T>) : ResultCallback<T> {
    override fun onSuccess(responseInfo: T?) {
        result.onSuccess(responseInfo)
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        result.onFailure(errorInfo)
    }
}
