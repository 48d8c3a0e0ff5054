package com.rz.gms

/**
 * Error passed to ResultCallbackFail.onFailure: a code and its description.
 */
data class ErrorInfo(val errorCode: Int, val errorDescription: String)
