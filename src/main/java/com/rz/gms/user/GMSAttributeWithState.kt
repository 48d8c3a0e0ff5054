package com.rz.gms.user

/**
 * A peer's user attribute as it changed: state 0 added, 1 updated, 2 deleted.
 */
data class GMSAttributeWithState(val key: String, val value: String, val state: Int)
