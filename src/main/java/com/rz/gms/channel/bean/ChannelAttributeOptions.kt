/*
 * Flag sent with each channel attribute change as enableNotificationToChannelMembers.
 */
package com.rz.gms.channel.bean

class ChannelAttributeOptions(var enableNotificationToChannelMembers: Boolean)
