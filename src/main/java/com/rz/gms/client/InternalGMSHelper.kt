package com.rz.gms.client

import com.rz.gms.utils.LogUtils
import java.io.File

object InternalGMSHelper {
    /**
     * The SDK log goes to gms_sdk.log in the given folder.
     */
    fun setLogPath(dir: String) {
        // The file name is fixed; only the folder can be chosen.
        LogUtils.init(dir + File.separator + "gms_sdk.log")
    }
}
