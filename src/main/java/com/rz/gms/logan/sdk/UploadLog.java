package com.rz.gms.logan.sdk;

import com.rz.gms.utils.FileUtil;
import com.rz.gms.utils.OkhttpUtils;

import java.io.File;

/**
 * 上传日志到服务器
 */
public class UploadLog {


    /**
     * Upload runs through the OkHttp helper; the file is removed only after a successful response.
     */
    public static void updateLocalLogFile(String url, final File logDirFile) {
        if (logDirFile == null || !logDirFile.exists()) {
            return;
        }
        final OkhttpUtils okhttpUtils = OkhttpUtils.getInstance();
        okhttpUtils.postFile(url, logDirFile, logDirFile.getName(),
                new OkhttpUtils.ResultCallback<String>() {

                    @Override
                    public void onSuccess(String response) {
                        deleteLogFile(logDirFile);
                    }

                    @Override
                    public void onFail(Exception e) {
                    }

                });
    }



    private static void deleteLogFile(File logModelFile) {
        if (logModelFile == null) {
            return;
        }
        // Only plain files are deleted, never a directory.
        if (logModelFile.isDirectory()) {
            return;
        }
        FileUtil.deleteFile(logModelFile.getAbsolutePath());
    }

}
