/*
 * Posts a log file through OkhttpUtils and deletes it only when the post succeeds. On failure the
 * file stays, so LoganUtil's next upload scan posts it again.
 */
package com.rz.gms.logan.sdk;

import com.rz.gms.utils.FileUtil;
import com.rz.gms.utils.OkhttpUtils;

import java.io.File;

/**
 * 上传日志到服务器
 */
public class UploadLog {


    /**
     * Missing files are skipped; the file's own name is sent as the upload name.
     */
    public static void updateLocalLogFile(String url, final File logFile) {
        if (logFile == null || !logFile.exists()) {
            return;
        }
        OkhttpUtils.getInstance().postFile(url, logFile, logFile.getName(),
                new OkhttpUtils.ResultCallback<String>() {

                    @Override
                    public void onSuccess(String response) {
                        deleteLogFile(logFile);
                    }

                    @Override
                    public void onFail(Exception e) {
                    }

                });
    }



    /**
     * Directories are never deleted, only plain files.
     */
    private static void deleteLogFile(File logFile) {
        if (logFile == null) {
            return;
        }
        if (logFile.isDirectory()) {
            return;
        }
        FileUtil.deleteFile(logFile.getAbsolutePath());
    }

}
