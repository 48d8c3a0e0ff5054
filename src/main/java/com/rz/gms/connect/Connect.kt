package com.rz.gms.connect

import android.util.Base64
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.utils.LogUtils
import io.socket.client.AckWithTimeout
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

/**
 * The socket.io connection of one login. Every request is emitted with an acknowledgement that
 * times out after 10 s; the server answers (null, {"result": code, ...}) and a time-out hands
 * ("CALL API TIME OUT") to the same handler, the form DBAckResultUtils reads.
 */
class Connect(server: String) {
    companion object {
        const val CONNECTION_STATE_DISCONNECTED = 1
        const val CONNECTION_STATE_CONNECTING = 2
        const val CONNECTION_STATE_CONNECTED = 3
        const val CONNECTION_STATE_RECONNECTING = 4

        const val CONNECTION_CHANGE_REASON_LOGINING = 1
        const val CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2
        const val CONNECTION_CHANGE_REASON_LOGIN_FAILURE = 3
        const val CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT = 4
        const val CONNECTION_CHANGE_REASON_INTERRUPTED = 5
        const val CONNECTION_CHANGE_REASON_LOGOUT = 6
        const val CONNECTION_CHANGE_REASON_REMOTE_LOGIN = 8
        const val CONNECTION_CHANGE_REASON_TOKEN = 10
        const val CONNECTION_CHANGE_REASON_RECONECT_LOGINING = 11

        /**
         * The server used when the options name none.
         */
        const val DEFAULT_SERVER = "https://gms.example"

        private const val REQUEST_TIME_OUT = 10 * 1000L

        private const val TAG = "Connect"

        /**
         * A message on the wire: {"text": ..., "raw": base64}, raw only for a raw message.
         */
        fun messageToJson(message: GMSMessage): JSONObject {
            val json = JSONObject().put("text", message.text)
            message.rawMessage?.let { json.put("raw", Base64.encodeToString(it, Base64.NO_WRAP)) }
            return json
        }

        fun messageFromJson(json: JSONObject?): GMSMessage {
            // The null default keeps a missing "raw" as null, so a text message decodes with
            // rawMessage null rather than empty bytes.
            val raw = json?.optString("raw", null)
            return GMSMessage(json?.optString("text") ?: "", raw?.let { Base64.decode(it, Base64.NO_WRAP) })
        }
    }

    private val socket: Socket = IO.socket(server, IO.Options().apply {
        // forceNew gives each Connect its own manager, never shared with another login to the same
        // server; reconnection lets the socket retry by itself after a loss.
        forceNew = true
        reconnection = true
    })

    /**
     * A push from the server, with its data object.
     */
    fun on(event: String, handler: (JSONObject) -> Unit) {
        // A push with no object argument reaches the handler as an empty object, never null.
        socket.on(event) { handler(it.firstOrNull() as? JSONObject ?: JSONObject()) }
    }

    fun onConnected(handler: () -> Unit) {
        socket.on(Socket.EVENT_CONNECT) { handler() }
    }

    fun onDisconnected(handler: () -> Unit) {
        socket.on(Socket.EVENT_DISCONNECT) { handler() }
    }

    fun connect() {
        socket.connect()
    }

    /**
     * Drops every handler, then closes the socket.
     */
    fun close() {
        // Handlers go first, so the disconnect that close brings reaches none of them.
        socket.off()
        socket.close()
    }

    @Suppress("UNCHECKED_CAST")
    fun request(event: String, data: JSONObject, handler: (Array<Any>) -> Unit) {
        socket.emit(event, arrayOf(data), object : AckWithTimeout(REQUEST_TIME_OUT) {
            override fun onSuccess(vararg args: Any?) {
                // Failure means a non-null first argument or a missing or non-zero result, which
                // optInt reads as -1. This only logs; the handler gets the answer either way and
                // judges it itself.
                if (args.getOrNull(0) != null || (args.getOrNull(1) as? JSONObject)?.optInt("result", -1) != 0) {
                    LogUtils.e(TAG, "$event failed: ${args.contentToString()}")
                }
                handler(args as Array<Any>)
            }

            override fun onTimeout() {
                LogUtils.e(TAG, "$event failed: no answer in time")
                // A time-out hands a lone string instead of (null, object); DBAckResultUtils turns
                // it into error code -288.
                handler(arrayOf("CALL API TIME OUT"))
            }
        })
    }
}
