/*
 * Client options, holding an optional environment config that names the API server.
 */
package com.rz.gms.connect.bean

class Options(var envConfig: EnvConfig? = null)
