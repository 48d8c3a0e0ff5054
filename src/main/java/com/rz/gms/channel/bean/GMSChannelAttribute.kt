/*
 * One channel attribute, sent and parsed as a key and value pair.
 */
package com.rz.gms.channel.bean

data class GMSChannelAttribute(val key: String, val value: String)
