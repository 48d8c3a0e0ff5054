package com.rz.gms.logan.sdk;

/**
 * native 日志写入封装
 */
public class FileLog {

    static {
        // The native library must load before any native method is called; a missing library fails
        // class loading.
        System.loadLibrary("rzLoganLib");
    }

    /**
     * Native handle; 0 means not initialised, and every wrapper below does nothing while it is 0.
     */
    protected long prt = 0;

    protected void nativeInit(String buffer_path, int bufferMaxSize,
                              String path, boolean isDebug) {
        // Guards against creating a second native instance.
        if (this.prt != 0) {
            return;
        }
        this.prt = initNative(buffer_path, bufferMaxSize, path,
                isDebug);
    }

    protected void printFile(String msg) {
        if (this.prt == 0) {
            return;
        }
        writeNative(prt, msg);
    }

    protected void flushAsyncNative() {
        if (this.prt == 0) {
            return;
        }
        flushAsyncNative(prt);
    }

    void releaseNative() {
        if (this.prt == 0) {
            return;
        }
        releaseNative(prt);
        this.prt = 0;
    }

    void changeLogPathNative(String path) {
        if (this.prt == 0) {
            return;
        }
        changeLogPathNative(prt, path);
    }

    private static native long initNative(String buffer_path, int bufferMaxSize,
                                          String path, boolean isDebug);

    private native void writeNative(long prt, String msg);

    private native void flushAsyncNative(long prt);

    private native void releaseNative(long prt);

    private native void changeLogPathNative(long prt, String path);

}
