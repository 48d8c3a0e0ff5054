/*
 * Wraps a native log writer loaded from "rzLoganLib" in the static initializer. The handle the
 * native side returns is kept in ptr. Each wrapper returns without a native call while ptr is 0,
 * so calls made before nativeInit, or after ptr is reset, do nothing.
 */
package com.rz.gms.logan.sdk;

/**
 * native 日志写入封装
 */
public class FileLog {

    static {
        System.loadLibrary("rzLoganLib");
    }

    protected long ptr = 0;

    /**
     * Runs initNative only while no handle exists; a second call is ignored.
     */
    protected void nativeInit(String buffer_path, int bufferMaxSize,
                              String path, boolean isDebug) {
        if (this.ptr != 0) {
            return;
        }
        this.ptr = initNative(buffer_path, bufferMaxSize, path,
                isDebug);
    }

    protected void printFile(String msg) {
        if (this.ptr == 0) {
            return;
        }
        writeNative(ptr, msg);
    }

    protected void flushAsyncNative() {
        if (this.ptr == 0) {
            return;
        }
        flushAsyncNative(ptr);
    }

    /**
     * Resets ptr after release, so later wrapper calls skip the freed handle.
     */
    void releaseNative() {
        if (this.ptr == 0) {
            return;
        }
        releaseNative(ptr);
        this.ptr = 0;
    }

    void changeLogPathNative(String path) {
        if (this.ptr == 0) {
            return;
        }
        changeLogPathNative(ptr, path);
    }

    private static native long initNative(String buffer_path, int bufferMaxSize,
                                          String path, boolean isDebug);

    private native void writeNative(long ptr, String msg);

    private native void flushAsyncNative(long ptr);

    private native void releaseNative(long ptr);

    private native void changeLogPathNative(long ptr, String path);

}
