/*
 * Builds GMS clients. The overload that takes a context first sets up log collection, with files
 * under the app's external files directory and uploading turned on. It then wraps the context in
 * an anonymous GMSSdkContext that takes its directory, device, system and network answers from
 * GMSSysUtils and ConnectUtils. That context, the app id, the options and the listener are all
 * passed to GMSClientImpl. The second overload skips log setup and passes a GMSSdkContext that
 * overrides nothing.
 */
package com.rz.gms

import android.content.Context
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.connect.bean.Options
import com.rz.gms.logan.sdk.DBLogConfig
import com.rz.gms.statistics.LogCollectLoganImp
import com.rz.gms.statistics.LogTypeConstant
import com.rz.gms.statistics.LoganUtilWrapper
import com.rz.gms.utils.ConnectUtils

object GMSManager {
    fun createGMSInstance(context: Context, appId: String, options: Options?, gmsClientListener: GMSClientListener): GMSClient {
        // getExternalFilesDir returns null when shared storage is unavailable, so the log file
        // path given here can be null; the upload interval is 60 * 1000 = 60000.
        LoganUtilWrapper.init(context, LogCollectLoganImp(), DBLogConfig.Builder()
                .setFilePath(context.getExternalFilesDir("logan")?.getPath())
                .setShouldUpload(true)
                .setUploadInterval(60 * 1000)
                .setLogServerUrl(LogTypeConstant.LogAPI.server_address)
                .build())

        return GMSClientImpl(object : GMSSdkContext() {
            override fun getConfigDir(): String{
                return GMSSysUtils.getCacheDir(context)
            }

            override fun getDataDir():String {
                return GMSSysUtils.getAppStorageDir(context)
            }

            override fun getDeviceId(): String {
                return GMSSysUtils.getUniqueId(context)?:getDeviceId()
            }

            override fun getDeviceInfo(): String {
                return GMSSysUtils.deviceInfo
            }

            override fun getSystemInfo(): String {
                return GMSSysUtils.systemInfo
            }

            override fun checkNetWork(): Boolean {
                return ConnectUtils.CheckNetWork(context)
            }
        }, appId, options, gmsClientListener)
    }

    fun createGMSInstance(appId: String, options: Options?, gmsClientListener: GMSClientListener): GMSClientImpl {
        return GMSClientImpl(object : GMSSdkContext() {}, appId, options, gmsClientListener)
    }
}
