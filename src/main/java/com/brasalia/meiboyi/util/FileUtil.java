/*
 * Builds one folder per camera under the app's external files directory, falling back to internal
 * storage. Also names, measures and deletes files by path.
 */
package com.brasalia.meiboyi.util;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * Where the app keeps each camera's photos and videos: its own storage, one folder per camera.
 */
public class FileUtil {

    public static String getPhotoPath(Context context, String devid) {
        return cameraFolder(context, devid, "photo");
    }

    public static String getVideoPath(Context context, String devid) {
        return cameraFolder(context, devid, "video");
    }

    private static String cameraFolder(Context context, String devid, String kind) {
        // This is null when external storage is unavailable, hence the fallback to the internal
        // files directory.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // The path ends with a separator so a file name can be appended directly: base "/b", devid
        // "ABC" and kind "photo" give "/b/ABC/photo/".
        String path = new File(new File(base, devid), kind).getAbsolutePath() + File.separator;
        createDirIfNotExist(path);
        return path;
    }

    public static String getPhotoName() {
        // A timestamp to the millisecond (17 digits) plus ".jpg"; two calls in the same
        // millisecond give the same name.
        return DateUtil.parseDateToStr(new Date(), "yyyyMMddHHmmssSSS") + ".jpg";
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void createDirIfNotExist(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static String lastPathComponent(String path) {
        // With no separator, lastIndexOf gives -1 and the whole string is returned. A path ending
        // in the separator gives "".
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }
}
