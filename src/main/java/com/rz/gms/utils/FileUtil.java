package com.rz.gms.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes the file at the path, if there is one.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // False for a directory, a missing path, or a delete that fails.
        return file.isFile() && file.delete();
    }
}
