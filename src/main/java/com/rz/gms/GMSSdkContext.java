package com.rz.gms;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * What the client needs from its platform. The defaults serve a plain JVM; GMSManager overrides
 * every method with the Android values.
 */
public abstract class GMSSdkContext {
    /**
     * Drawn once for each instance, so the default id changes with every new context.
     */
    private final String deviceId = UUID.randomUUID().toString();

    public String getConfigDir() {
        // Unlike getDataDir, this path ends with a separator, so a file name can be appended
        // directly.
        return System.getProperty("java.io.tmpdir") + File.separator + "gms" + File.separator + "config" + File.separator;
    }

    public String getDataDir() {
        return System.getProperty("java.io.tmpdir") + File.separator + "gms" + File.separator + "log";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceInfo() {
        return (System.getProperty("os.name") + "/" + System.getProperty("os.arch")).toLowerCase(Locale.ROOT);
    }

    public String getSystemInfo() {
        return System.getProperty("os.name") + "/" + System.getProperty("os.version");
    }

    public boolean checkNetWork() {
        return true;
    }
}
