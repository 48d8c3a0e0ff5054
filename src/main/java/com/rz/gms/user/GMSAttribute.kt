/*
 * One user attribute, as a key with its string value.
 */
package com.rz.gms.user

data class GMSAttribute(val key: String, val value: String)
