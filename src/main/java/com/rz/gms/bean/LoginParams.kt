/*
 * Holds the user id and token that a login sends to the server.
 */
package com.rz.gms.bean

class LoginParams(val uid: String, val token: String)
