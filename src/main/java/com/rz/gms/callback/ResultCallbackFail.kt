/*
 * Failure half of a result callback, receiving the error code and description.
 */
package com.rz.gms.callback

import com.rz.gms.ErrorInfo

interface ResultCallbackFail {
    fun onFailure(errorInfo: ErrorInfo)
}
