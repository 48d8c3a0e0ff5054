/*
 * Snapshot of one client's app id, user, connection state and server.
 */
package com.rz.gms.connect.bean

data class ClientDebugInfo(val appId: String, val uid: String, val connectionState: Int, val server: String)
