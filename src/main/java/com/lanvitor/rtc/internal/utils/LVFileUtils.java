/*
 * Resolves app-specific directories for config and log files, using external files storage when it
 * exists and otherwise the cache directory, and creates files inside them. findLogPath caps the
 * number of log files whose names start with the log prefix and creates a new file named from
 * LVTimeUtils' day and time values. Failures end up as null returns rather than exceptions.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作相关
 */
public class LVFileUtils {
    public static final String TAG = "LVFileUtils";

    /**
     * 配置文件根路径
     */
    public static final String DIR_CONFIG = "config";

    /**
     * 日志文件根路径
     */
    public static final String PREFIX_LOG_FILE = "linkv";
    /**
     * Upper bound on matching log files after findLogPath creates its new file.
     */
    public static final int MAX_LOG_COUNT = 10;

    public static String findLogPath(Context context) {
        File dirFile = getLogFileDir(context);
        if (dirFile == null || !dirFile.exists() || !dirFile.isDirectory()) {
            return null;
        }
        File[] files = dirFile.listFiles((dir, name) -> name.startsWith(PREFIX_LOG_FILE));
        // With 12 matching files, the loop deletes 12 - 10 + 1 = 3 of them, leaving 9, so the new
        // file makes 10. Deletion follows listFiles order.
        if (files != null && files.length >= MAX_LOG_COUNT) {
            for (int i = 0; i < files.length - MAX_LOG_COUNT + 1; i++) {
                files[i].delete();
            }
        }
        // If a file with this timestamped name already exists, it is reused rather than recreated.
        File newFile = getFilePath(dirFile.getPath(), PREFIX_LOG_FILE + "_" + LVTimeUtils.getDayTime() + "_" + LVTimeUtils.getTime() + ".txt");
        if (newFile != null && !newFile.exists()) {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns a path only when the file actually exists, so a creation failure yields null.
        return (newFile != null && newFile.exists()) ? newFile.getPath() : null;
    }

    public static File getConfigFileDir(Context context) {
        return getFileRootDir(context, DIR_CONFIG);
    }

    /**
     * 获取文件路径
     */
    public static File getFilePath(Context context, String rootPath, String fileName) {
        if (context == null || rootPath == null || fileName == null) {
            return null;
        }
        File file;

        // 无外部卡路径则使用内部存储路径
        File rootDirFile = context.getExternalFilesDir(rootPath);
        // With no external directory, the file is created directly in the cache root; rootPath is
        // not used as a subdirectory there.
        if (rootDirFile == null) {
            file = new File(context.getCacheDir(), fileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return file;
        }

        // 默认使用外部存储路径，失败则使用内部存储路径
        try {
            file = new File(rootDirFile, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception exception) {
            // Any failure on external storage falls back to the cache root; if that creation also
            // fails, null is returned.
            file = new File(context.getCacheDir(), fileName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    exception.printStackTrace();
                    return null;
                }
            }
        }
        return file;
    }

    public static File getFilePath(String rootPath, String fileName) {
        if (TextUtils.isEmpty(rootPath) || TextUtils.isEmpty(fileName)) {
            return null;
        }
        File dirFile = new File(rootPath);
        if (!dirFile.exists()) {
            // The result of mkdirs is ignored; the existence check that follows decides whether to
            // continue.
            dirFile.mkdirs();
        }
        if (!dirFile.exists()) {
            return null;
        }
        File newFile = new File(rootPath, fileName);
        if (!newFile.exists()) {
            try {
                newFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Null when createNewFile failed, so callers never receive a path that does not exist.
        return newFile.exists() ? newFile : null;
    }

    public static File getFileRootDir(Context context, String subPath) {
        if (context == null || TextUtils.isEmpty(subPath)) {
            return null;
        }
        File file = context.getExternalFilesDir(subPath);
        // The cache fallback is not created here, so the method returns null unless that
        // subdirectory already exists.
        if (file == null || !file.exists()) {
            file = new File(context.getCacheDir(), subPath);
        }
        return (file != null && file.exists()) ? file : null;
    }

    public static File getLogFileDir(Context context) {
        return getFileRootDir(context, PREFIX_LOG_FILE);
    }
}
