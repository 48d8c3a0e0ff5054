/*
 * Mutable settings for the statistics log, normally made through Builder, which starts from
 * defaults and validates in build(). The fields are public, and LoganUtil.init writes its
 * fallbacks straight into them.
 */
package com.rz.gms.logan.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 配置类
 */
public class DBLogConfig {
    /**
     * Passed to the native writer as its maximum buffer size; the Builder default is 5120.
     */
    public int bufferSize;
    public int maxSingleFileSize;
    public int maxFileCount;
    public int maxFileSaveTime;
    /**
     * Delay in milliseconds between automatic uploads, used as a Handler message delay.
     */
    public int uploadInterval;
    /**
     * When false, uploadFile only flushes and never snapshots or posts.
     */
    public boolean shouldUpload;
    /**
     * Directory of the live log; LoganUtil.init replaces null or empty with its own log directory.
     */
    public String filePath;
    /**
     * Base name of the live log, which gets "_GMSStatisticsLog.txt" appended.
     */
    public String fileName;
    /**
     * Target of the file posts; it must be set when shouldUpload is true.
     */
    public String logServerUrl;

    private DBLogConfig(int bufferSize,
                        int maxSingleFileSize, int maxFileCount,
                        int maxFileSaveTime, int uploadInterval, boolean shouldUpload, String filePath, String fileName, String logServerUrl) {
        this.bufferSize = bufferSize;
        this.maxSingleFileSize = maxSingleFileSize;
        this.maxFileCount = maxFileCount;
        this.maxFileSaveTime = maxFileSaveTime;
        this.filePath = filePath;
        this.fileName = fileName;
        this.uploadInterval = uploadInterval;
        this.logServerUrl = logServerUrl;
        this.shouldUpload = shouldUpload;
        // This check rejects an empty URL as well as null.
        if (this.shouldUpload && (logServerUrl == null || "".equals(this.logServerUrl))) {
            throw new NullPointerException("DBLogConfig.logServerUrl can`t null when you set shouldUpload is true,please check!!!");
        }
    }

    @Override
    public String toString() {
        return "DBLogConfig{" +
                "bufferSize=" + bufferSize +
                ", maxSingleFileSize=" + maxSingleFileSize +
                ", maxFileCount=" + maxFileCount +
                ", maxFileSaveTime=" + maxFileSaveTime +
                ", uploadInterval=" + uploadInterval +
                ", shouldUpload=" + shouldUpload +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", logServerUrl='" + logServerUrl + '\'' +
                '}';
    }

    /**
     * The constructor that build() uses; it validates after copying every field.
     */
    private DBLogConfig(Builder builder) {
        bufferSize = builder.bufferSize;
        maxSingleFileSize = builder.maxSingleFileSize;
        maxFileCount = builder.maxFileCount;
        maxFileSaveTime = builder.maxFileSaveTime;
        filePath = builder.filePath;
        fileName = builder.fileName;
        uploadInterval = builder.uploadInterval;
        logServerUrl = builder.logServerUrl;
        shouldUpload = builder.shouldUpload;
        // Only null is rejected here. An empty path passes, and LoganUtil.init then swaps it for
        // its own directory.
        if (filePath == null) {
            throw new NullPointerException("DBLogConfig.filePath can`t null,please check!!!");
        }
        // Unlike the other constructor, this accepts an empty URL.
        if (shouldUpload && logServerUrl == null) {
            throw new NullPointerException("DBLogConfig.logServerUrl can`t null when you set shouldUpload is true,please check!!!");
        }

    }

    /**
     * Defaults: 5 KB buffer, 10 MB single file size, 10 files, save time 5, and 60000 ms upload
     * interval. Upload is off.
     */
    public static class Builder {
        private int bufferSize = 1024 * 5;
        private int maxSingleFileSize = 1024 * 1024 * 10;
        private int maxFileCount = 10;
        private int maxFileSaveTime = 5;
        private String filePath;
        /**
         * Set when the Builder is created, so a Builder kept past midnight still names the earlier
         * day.
         */
        private String fileName = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
        private int uploadInterval = 60 * 1000;
        private String logServerUrl;
        private boolean shouldUpload = false;

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setMaxSingleFileSize(int maxSingleFileSize) {
            this.maxSingleFileSize = maxSingleFileSize;
            return this;
        }

        public Builder setMaxFileCount(int maxFileCount) {
            this.maxFileCount = maxFileCount;
            return this;
        }

        public Builder setMaxFileSaveTime(int maxFileSaveTime) {
            this.maxFileSaveTime = maxFileSaveTime;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setLogServerUrl(String logServerUrl) {
            this.logServerUrl = logServerUrl;
            return this;
        }

        public Builder setUploadInterval(int uploadInterval) {
            this.uploadInterval = uploadInterval;
            return this;
        }

        public Builder setShouldUpload(boolean shouldUpload) {
            this.shouldUpload = shouldUpload;
            return this;
        }

        /**
         * Throws NullPointerException when filePath was never set, or when upload is on with no
         * URL.
         */
        public DBLogConfig build() {
            return new DBLogConfig(this);
        }
    }

}
