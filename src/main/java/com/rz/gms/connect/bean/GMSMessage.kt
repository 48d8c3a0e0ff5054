package com.rz.gms.connect.bean

/**
 * A peer or channel message: its text and, for a raw message, its bytes.
 */
class GMSMessage(var text: String, var rawMessage: ByteArray? = null)
