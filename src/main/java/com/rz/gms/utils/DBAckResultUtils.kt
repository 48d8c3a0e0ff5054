/*
 * Turns a raw response array into callback outcomes. Index 0 holds an error, and a non-null value
 * means the request failed. Index 1 holds a JSONObject whose "result" is 0 on success.
 * execVoidResult reports to a ResultCallback<Void> and returns a status code. checkResponseError
 * reports only failures and tells the caller whether to stop. Both run their callbacks under one
 * shared lock, so those callbacks never overlap.
 */
package com.rz.gms.utils

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.error.ErrorInfoMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

object DBAckResultUtils {

    /**
     * Reentrant, so a callback that calls back into either method on the same thread does not
     * deadlock.
     */
    private val callBackRwl = ReentrantLock()

    const val REQUEST_FAILED = -256

    const val REQUEST_SUCCESS_RESPONSE_SUCCESS = -261

    const val  REQUEST_SUCCESS_RESPONSE_FAILED_EXECU_DEFAULT_CALLBACK = -272

    const val  REQUEST_SUCCESS_RESPONSE_FAILED_EXECU_BY_CALLER = -277

    const val  REQUEST_API_TIMEOUT = -288

    const val REQUEST_API_TOO_MANY = -296

    const val REQUEST_API_TOO_MANY_STRING = "Too Many Requests"

    const val ERR_REQUEST_TOO_OFTEN = "ERR_REQUEST_TOO_OFTEN";

    /**
     * block receives the code before the callback fires: -288 on timeout, -296 on too many
     * requests, -256 on any other error, or else the server's result. Example: result 5 calls
     * block(5), then onFailure, and returns 5. A missing "result" counts as -1.
     */
    fun execVoidResult(
        it: Array<Any>,
        resultCallback: ResultCallback<Void>,
        eventTypeError: String? = null,
        block: (Int) -> Unit = {},
    ): Int {
        callBackRwl.withLock {
            if (it[0] != null) {
                if(it[0].toString() == "CALL API TIME OUT") {
                    block.invoke(REQUEST_API_TIMEOUT)
                    resultCallback.onFailure(ErrorInfo(REQUEST_API_TIMEOUT, "CALL API TIME OUT"))
                }else if(it[0].toString() == REQUEST_API_TOO_MANY_STRING) {
                    block.invoke(REQUEST_API_TOO_MANY)
                    resultCallback.onFailure(ErrorInfo(REQUEST_API_TOO_MANY, ERR_REQUEST_TOO_OFTEN))
                }else{
                    block.invoke(REQUEST_FAILED)
                    resultCallback.onFailure(ErrorInfo(REQUEST_FAILED, it[0].toString()))
                }
                // Timeout and too-many-requests also return REQUEST_FAILED here; only block and
                // the callback see their specific codes.
                return REQUEST_FAILED
            }
            // Reached only when index 0 is null. A non-JSONObject here throws ClassCastException,
            // and withLock still releases the lock.
            val ob = it[1] as JSONObject
            if (ob.optInt("result", -1) == 0) {
                block.invoke(ob.optInt("result", -1))
                resultCallback.onSuccess(null)
                return REQUEST_SUCCESS_RESPONSE_SUCCESS
            } else {
                block.invoke(ob.optInt("result", -1))
                // With no event type, the failure carries the raw code and a generic message.
                // Otherwise ErrorInfoMap chooses the message.
                if (EmptyUtils.isEmpty(eventTypeError)) {
                    resultCallback.onFailure(ErrorInfo(ob.optInt("result", -1), "has error"))
                } else {
                    resultCallback.onFailure(ErrorInfoMap.getErrorMsg(eventTypeError!!, ob.optInt("result", -1)))
                }
                return ob.optInt("result", -1)
            }

        }
    }

    /**
     * 请求出错时回调 errCallback 并返回 true
     */
    fun checkResponseError(
        responses: Array<Any>,
        errorInfoType: String,
        errCallback: ResultCallbackFail
    ): Boolean {
        callBackRwl.withLock {
            if (responses[0] != null) {
                if(responses[0].toString() == "CALL API TIME OUT") {
                    errCallback.onFailure(ErrorInfo(REQUEST_API_TIMEOUT, "CALL API TIME OUT"))
                }else if(responses[0].toString() == REQUEST_API_TOO_MANY_STRING) {
                    errCallback.onFailure(ErrorInfo(REQUEST_API_TOO_MANY, ERR_REQUEST_TOO_OFTEN))
                } else {
                    // Unlike execVoidResult, any other error text is replaced by ErrorInfoMap's
                    // message for REQUEST_FAILED.
                    errCallback.onFailure(ErrorInfoMap.getErrorMsg(errorInfoType, REQUEST_FAILED))
                }
                return true
            }
            val ob = responses[1] as JSONObject
            // A missing "result" reads as -1 and so counts as failure.
            if (ob.optInt("result", -1) != 0) {
                errCallback.onFailure(
                    ErrorInfoMap.getErrorMsg(
                        errorInfoType,
                        ob.optInt("result", -1)
                    )
                )
                return true
            }
        }
        // False means no callback ran, and the caller handles success itself.
        return false
    }
}
