package com.rz.gms.error

import com.rz.gms.ErrorInfo

/**
 * Names of the server's result codes; any other code is a FAILURE.
 */
object ErrorInfoMap {
    private val names = mapOf(
        1 to "INVALID_ARGUMENT",
        2 to "NOT_LOGGED_IN",
        3 to "INVALID_TOKEN",
        4 to "PEER_OFFLINE",
        5 to "NOT_IN_CHANNEL"
    )

    fun getErrorMsg(eventTypeError: String, code: Int): ErrorInfo {
        // ("LOGIN_ERR", 3) gives "LOGIN_ERR_INVALID_TOKEN"; code 9 gives "LOGIN_ERR_FAILURE", the
        // code kept as is.
        return ErrorInfo(code, eventTypeError + "_" + (names[code] ?: "FAILURE"))
    }
}
