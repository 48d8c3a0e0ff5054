package com.rz.gms.connect

/**
 * The user of a client: isLogin once a login succeeded, isLoginDisconnect while the connection of
 * a logged-in user is lost and being restored.
 */
class UserModel {
    @Volatile var uid: String = ""
    @Volatile var token: String = ""
    /**
     * Volatile, so a write is seen by other threads without a lock.
     */
    @Volatile var isLogin: Boolean = false
    @Volatile var isLoginDisconnect: Boolean = false
}
