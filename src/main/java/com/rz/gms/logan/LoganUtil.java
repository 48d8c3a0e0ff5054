/*
 * Singleton that writes statistics lines as JSON records through the inherited native file log,
 * then periodically snapshots the log file into ".copy" files and posts them to the configured
 * server. getInstance().init(context, config) must run first: it fills in a default path and name,
 * creates the "statisticsLog" pipeline, starts the native writer and schedules the first upload.
 * writeLog, sendCollect, the collect loop and release all run their work as actions on that one
 * pipeline thread. Because of that, writing, copying, clearing and uploading never overlap.
 * release queues a last upload and then shuts the pipeline down.
 */
package com.rz.gms.logan;

import android.content.Context;

import com.rz.gms.logan.sdk.DBLogConfig;
import com.rz.gms.logan.sdk.FileLog;
import com.rz.gms.logan.sdk.InvokingPipeline;
import com.rz.gms.logan.sdk.UploadLog;
import com.rz.gms.GMSSysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计日志写文件
 */
public class LoganUtil extends FileLog {
    /**
     * Set by init and cleared by release; writeLog drops calls while it is null.
     */
    private Context context;
    private String deviceId;
    /**
     * The caller's own config object; init writes its default path and file name back into it.
     */
    private DBLogConfig config;
    /**
     * Counter for snapshot file names; release resets it to 0.
     */
    private int index;
    private InvokingPipeline writeSendLogPipeline;
    private static final String FileSuffix = "_GMSStatisticsLog";/*公共服务统计日志文件后缀*/
    /**
     * Replaced with a fresh object for every record, and only touched on the pipeline thread.
     */
    private JSONObject mObject = new JSONObject();
    /**
     * Full path of the live log, set by init(DBLogConfig); uploadFile returns early while it is
     * null.
     */
    private String log_path;

    private LoganUtil() {
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * loading makes that creation thread-safe.
     */
    private static class SingleStatisticsLogHolder {
        private static LoganUtil INSTANCE = new LoganUtil();
    }

    public static LoganUtil getInstance() {
        return LoganUtil.SingleStatisticsLogHolder.INSTANCE;
    }

    public void init(Context mContext, DBLogConfig mConfig) {
        context = mContext;
        // May return null; writeLog retries it lazily on the pipeline thread.
        deviceId = GMSSysUtils.INSTANCE.getUniqueId(context);
        config = mConfig;
        // context is assigned above because getLogDir reads it here.
        if (config.filePath == null || "".equals(config.filePath)) {
            config.filePath = getLogDir();
        }

        if (mConfig.fileName == null || "".equals(mConfig.fileName)) {
            mConfig.fileName = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
        }
        // Created before init(mConfig) because autoCollect, called from there, queues onto this
        // pipeline.
        writeSendLogPipeline = new InvokingPipeline("statisticsLog");
        init(mConfig);
    }

    /**
     * Queued behind pending actions, so earlier writes are uploaded first. Setting ptr to 0 makes
     * later printFile and flush calls no-ops. quit then drops the pending collect loop.
     */
    public void release() {
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                uploadFile();
                ptr = 0;
                writeSendLogPipeline.quit();
                index = 0;
                context = null;
            }
        });
    }

    public void updateLogNow() {
        // Uploads after a 500 ms delay on the pipeline thread.
        sendCollect(500);
    }

    /**
     * Package-private second stage of init. Example: filePath "/x/logan" and fileName "a" give
     * log_path "/x/logan/a_GMSStatisticsLog.txt" and buffer_path
     * "/x/logan_GMSStatisticsLog/.logCache", which sits beside the log directory, not inside it.
     */
    void init(DBLogConfig config) {
        if (config == null) {
            throw new NullPointerException("config can not be null");
        }
        File file = new File(config.filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        String buffer_path = config.filePath + FileSuffix + File.separator + ".logCache";
        log_path = config.filePath + File.separator + config.fileName + FileSuffix + ".txt";

        // Ignored if a native handle already exists, so a repeated init keeps the first paths.
        nativeInit(buffer_path, config.bufferSize, log_path, false);

        // First collect runs after uploadInterval ms, 60000 by the Builder default.
        autoCollect(config.uploadInterval);
    }

    /**
     * Prefers the app's external "logan" files directory and falls back to an internal one when
     * external storage gives null.
     */
    public String getLogDir() {
        File logFilePath = context.getExternalFilesDir("logan");

        if (logFilePath == null) {
            logFilePath = new File(context.getFilesDir(), "logan");
        }

        if (!logFilePath.exists()) {
            logFilePath.mkdir();
        }
        return logFilePath.getAbsolutePath();
    }


    public void writeLog(String s) {
        if (context == null) {
            return;
        }
        // The record is built when the action runs, so timestamp is the time of writing, not of
        // the call. Each record is one JSON object on its own line, e.g.
        // {"logType":1,...,"content":s}.
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                try {
                    if (deviceId == null) {
                        deviceId = GMSSysUtils.INSTANCE.getUniqueId(context);
                    }
                    mObject = new JSONObject();
                    mObject.put("logType", 1);
                    mObject.put("deviceId", deviceId);
                    mObject.put("timestamp", System.currentTimeMillis());
                    mObject.put("os", "android");
                    mObject.put("encrypt", false);
                    mObject.put("content", s);
                    printFile(mObject.toString() + "\n");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void sendCollect(int time) {
        writeSendLogPipeline.queueEvent(new InvokingPipeline.Action() {
            @Override
            public void run() {
                //发送文件
                uploadFile();
            }
        }, time);
    }


    public void autoCollect(int time) {
        writeSendLogPipeline.queueEvent(collectAction, time);
    }

    /**
     * Reschedules itself after every upload, giving a loop with period uploadInterval that only
     * quit's queue clearing stops. It is an instance field initialized at construction, so it
     * exists before init calls autoCollect.
     */
    InvokingPipeline.Action collectAction = new InvokingPipeline.Action() {
        @Override
        public void run() {
            uploadFile();
            autoCollect(config.uploadInterval);
        }
    };

    public void uploadFile() {
        try {
            // Native buffer is flushed first so the copy below holds every queued line; with
            // shouldUpload off the lines stay in the live log.
            flushAsyncNative();
            if (log_path == null || !config.shouldUpload) {
                return;
            }
            File file = new File(log_path);
            // An empty live log makes no snapshot, and this call also skips retrying older .copy
            // files.
            if (file.length() <= 0) {
                return;
            }
            // Index makes each snapshot unique, e.g.
            // "…_GMSStatisticsLog.txt0_GMSStatisticsLog.copy"; it restarts at 0 after release, so
            // names still held by kept copies of earlier runs are skipped.
            while (new File(log_path + index + FileSuffix + ".copy").exists()) {
                index++;
            }
            // Example: with copies 0 and 1 present, index ends at 2 and the new file is log_path +
            // "2_GMSStatisticsLog.copy".
            String out_path = log_path + index + FileSuffix + ".copy";
            // Advanced past the name just used, so the next call starts its search one higher.
            index++;

            File out_file = new File(out_path);
            if (!out_file.exists()) {
                out_file.createNewFile();
            }
            copyFileByChannel(file, out_file);

            File logDir = file.getParentFile();
            if (logDir.isDirectory()) {
                File[] files = logDir.listFiles();
                // Posts every non-empty ".copy" file in the log directory, including leftovers
                // from earlier failed uploads; UploadLog deletes each one only when its post
                // succeeds.
                for (File copy : files) {
                    if (copy.getName().contains(".copy")) {
                        if (copy.length() > 0) {
                            UploadLog.updateLocalLogFile(config.logServerUrl, copy);
                        }
                    }
                }
            }
            // Truncates the live log after it is copied, so the next snapshot holds only lines
            // written later.
            clearInfoForFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * transferTo may move fewer bytes than asked, so the loop advances the position until all
     * bytes are moved. Example: size 10000 with 8192 transferred leaves 1808, which are read from
     * position 8192.
     */
    static void copyFileByChannel(File src, File dest) throws IOException {

        try (FileChannel source = new FileInputStream(src).getChannel();
             FileChannel target = new FileOutputStream(dest).getChannel();) {
            long size = source.size();
            while (size > 0) {
                long transferred = source.transferTo(source.position(), size, target);
                size = size - transferred;
                source.position(source.position() + transferred);
            }
        }
    }

    static void clearInfoForFile(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening a FileWriter without append truncates the file to zero length; the empty
            // write only makes that explicit.
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
