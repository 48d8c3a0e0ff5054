package com.rz.gms.connect.bean

/**
 * apiServer: the GMS server as http(s)://host[:port].
 */
class EnvConfig(var apiServer: String? = null)
