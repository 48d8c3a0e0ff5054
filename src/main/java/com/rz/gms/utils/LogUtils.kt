package com.rz.gms.utils

import com.rz.gms.client.GMSClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The SDK's own log: each line of a level that passes the filter goes to the log interface and,
 * once init has run, to the log file.
 */
object LogUtils {
    interface LogInterface {
        fun i(tag: String, msg: String)

        fun w(tag: String, msg: String)

        fun e(tag: String, msg: String)
    }

    private var logInterface: LogInterface? = null

    private var logFile: File? = null

    /**
     * One of the GMSClient.LOG_FILTER_* values: lines below it are dropped, and OFF drops all.
     */
    @Volatile
    var filter: Int = GMSClient.LOG_FILTER_INFO

    /**
     * Size limit of the log file in KB, 0 for none. A line that would pass it empties the file
     * first.
     */
    @Volatile
    var fileSizeInKBytes: Int = 0

    fun setLogInterface(logInterface: LogInterface) {
        this.logInterface = logInterface
    }

    @Synchronized
    fun init(filePath: String) {
        val file = File(filePath)
        // Only the directories are made here; the file itself appears on the first write.
        file.parentFile?.mkdirs()
        logFile = file
    }

    fun i(tag: String, msg: String) {
        log(GMSClient.LOG_FILTER_INFO, "I", tag, msg) { it.i(tag, msg) }
    }

    fun w(tag: String, msg: String) {
        log(GMSClient.LOG_FILTER_WARNING, "W", tag, msg) { it.w(tag, msg) }
    }

    fun e(tag: String, msg: String) {
        log(GMSClient.LOG_FILTER_ERROR, "E", tag, msg) { it.e(tag, msg) }
    }

    @Synchronized
    private fun log(level: Int, label: String, tag: String, msg: String, toInterface: (LogInterface) -> Unit) {
        // OFF is tested first, so it drops everything whatever its value sorts as. A line passes
        // only when its level is not below the filter.
        if (filter == GMSClient.LOG_FILTER_OFF || level < filter) {
            return
        }
        // The interface gets the line even when no log file is set.
        logInterface?.let(toInterface)
        val file = logFile ?: return
        // Locale.US keeps the time stamp in ASCII digits whatever the device locale.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val bytes = "$time $label/$tag: $msg\n".toByteArray()
        // With a 1 KB limit, a 1000-byte file and a 30-byte line give 1030 > 1024, so the file is
        // overwritten with just this line. A single line longer than the limit is still written
        // whole.
        val append = fileSizeInKBytes <= 0 || file.length() + bytes.size <= fileSizeInKBytes * 1024L
        try {
            FileOutputStream(file, append).use { it.write(bytes) }
        } catch (e: IOException) {
            // Reported to the interface only, not back through log, which would hit the same
            // failing file.
            logInterface?.e(tag, "cannot write the SDK log: ${e.message}")
        }
    }
}
