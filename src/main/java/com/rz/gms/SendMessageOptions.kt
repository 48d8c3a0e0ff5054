package com.rz.gms

/**
 * Options of a peer message: offline messaging keeps it for a peer who is not logged in.
 */
class SendMessageOptions(var enableOfflineMessaging: Boolean, var enableHistoricalMessaging: Boolean)
