/*
 * Answers storage and device questions for the SDK from Android system APIs. The log directory is
 * chosen by permission and mount checks, and the config directory sits under the app's private
 * directory. The unique id is an MD5 of the Android ID and serial, while the other identity values
 * are Build fields joined with slashes. Nothing is cached, so each call reads the system again.
 */
package com.rz.gms

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.PermissionsUtils
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

object GMSSysUtils {
    /**
     * Example: with both permissions granted and storage mounted, the result is the shared root
     * plus the package name plus log, such as /storage/emulated/0/com.example.app/log; otherwise
     * it is the cache path followed by /log.
     */
    fun getAppStorageDir(context: Context): String {
        var path = ""
        // Both write and read permissions must be granted, and the storage must be mounted, before
        // the shared root is used. Otherwise the app's external cache directory is used instead, or
        // its internal cache directory when there is no external one.
        if (checkSaveFilePermissions(context)
                && Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            if (null != Environment.getExternalStorageDirectory()) {
                val sdCard = Environment.getExternalStorageDirectory()
                path = sdCard.absolutePath + File.separatorChar + context.packageName
            } else {
                path = (context.externalCacheDir ?: context.cacheDir).absolutePath
            }
        } else {
            path = (context.externalCacheDir ?: context.cacheDir).absolutePath
        }
        return path + File.separator +"log"
    }

    /**
     * 获取私有目录
     */
    private fun getPrivatePath(context: Context): String {
        // getDir creates the directory if needed; the external cache is used only when this path
        // is empty and an external cache exists, otherwise the empty path is returned as is.
        var path = context.getDir(context.packageName, Context.MODE_PRIVATE).absolutePath
        if (EmptyUtils.isEmpty(path) && context.externalCacheDir != null) {
            path = context.externalCacheDir!!.absolutePath
        }
        return path
    }

    private fun checkSaveFilePermissions(context: Context): Boolean {
        val permissionsStrings = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        return PermissionsUtils.checkSelfPermissions(context, *permissionsStrings)
    }

    fun getCacheDir(context: Context): String {
        // The result ends with a separator, so a file name can be appended directly.
        return StringBuffer().append(getPrivatePath(context))
                .append(File.separator)
                .append("config")
                .append(File.separator)
                .toString()
    }

    fun getNativeLibraryDir(context:Context): String {
        return context.applicationInfo.nativeLibraryDir
    }

    fun getUniqueId(context: Context): String? {
        // 获取Android ID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // 获取序列号
        val serial = Build.SERIAL
        val str = androidId + serial
        var uniqueId = str
        // If MD5 is unavailable, the raw concatenation of Android ID and serial is returned
        // instead of a hash.
        try {
            uniqueId = toMD5(str)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return uniqueId
    }

    @Throws(NoSuchAlgorithmException::class)
    fun toMD5(text: String): String {
        //获取摘要器 MessageDigest
        val messageDigest = MessageDigest.getInstance("MD5")
        //通过摘要器对字符串的二进制字节数组进行hash计算
        val digest = messageDigest.digest(text.toByteArray())
        val sb = StringBuilder()
        for (i in digest.indices) {
            // Masking with 0xff maps a signed byte into 0..255, so a byte of -1 becomes 255 and
            // prints as ff.
            val number = digest[i].toInt() and 0xff// 与运算
            val str = Integer.toHexString(number)
            // A value below 16 prints as one hex digit, for example 10 gives a, so the zero keeps
            // each byte at two characters; the 16-byte digest gives 32 characters, and the final
            // substring keeps positions 8 to 23, which is 16 characters.
            if (str.length < 2) {
                sb.append("0")
            }
            sb.append(str)
        }
        // 生成16位md5
        return sb.toString().substring(8, 24)
    }

    val deviceId: String
        get() {
            var deviceId = Build.MANUFACTURER + "/" + Build.MODEL + "/" +
                    Build.PRODUCT + "/" + Build.DEVICE + "/" +
                    Build.VERSION.SDK_INT + "/" +
                    System.getProperty("os.version")
            deviceId = deviceId.toLowerCase()
            val patch = Build.ID

            // Build.ID matches only if it ends in a letter, then a letter from A to M, then a
            // digit; XBC1 matches, XYZ1 does not.
            val pattern = Pattern.compile(".*[A-Z][A-M][0-9]$")
            val matcher = pattern.matcher(patch)

            // The replacement applies only to the samsung brand with a device name starting with
            // cs02, a non-matching Build.ID and SDK level KitKat, and unlike the default it is not
            // lowercased.
            if (Build.BRAND.toLowerCase() == "samsung") {
                if (Build.DEVICE.toLowerCase().startsWith("cs02")
                        && !matcher.find()
                        && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    deviceId = "yeshen/simulator/" + Build.MODEL + "/" +
                            Build.PRODUCT + "/" + Build.DEVICE + "/" +
                            Build.VERSION.SDK_INT + "/" +
                            System.getProperty("os.version")
                }
            }
            return deviceId
        }


    val deviceInfo: String
        get() = (Build.MANUFACTURER + "/" + Build.MODEL).toLowerCase()

    /**
     * For example, release 13 gives Android/13.
     */
    val systemInfo: String
        get() = "Android/" +Build.VERSION.RELEASE
}
