/*
 * Uploads files on background threads in two ways. A single-file upload is guarded by a volatile
 * busy flag. A log upload collects files whose names start with "linkv_" from the log directory,
 * zips them into a "tmp" subdirectory, posts the archive to the URL from
 * LVJNIBridge.NCMLogUploadUrl, and then empties and removes that subdirectory. Both public entry
 * points return right after validation: true only means a worker thread was started, and the real
 * upload result is only logged. getLogFiles and addSlash are static path helpers used by the log
 * path.
 */
package com.lanvitor.rtc.internal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVTimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LVUploadManager {

    public static final String DIR_LOG_TEMP = "tmp";

    public static final String TAG = LVUploadManager.class.getSimpleName();
    /**
     * Created eagerly and returned by getInstance; the implicit public constructor still allows
     * other instances.
     */
    public static LVUploadManager instance = new LVUploadManager();

    public static LVUploadManager getInstance() {
        return instance;
    }

    /**
     * Set before the worker starts and cleared when it ends, so a second startUploadFile call
     * during an upload returns false; startUploadLog neither reads nor sets it.
     */
    public volatile boolean isUploading = false;


    /**
     * Rejects the call when an upload is already running, the URL is empty, or the file is null or
     * missing. Returns true as soon as the thread is started, not when the upload succeeds.
     */
    private boolean startUploadFile(final File file, final String destUrl, final String proxyIp, final Map<String, String> paramsMap) {
        if (isUploading || TextUtils.isEmpty(destUrl) || file == null || !file.exists()) {
            return false;
        }
        isUploading = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                Log.i(TAG, "startUploadFile, filePath: " + file.getPath() + ", destUrl:" + destUrl + ", proxyIp:" + proxyIp + ", params: " + paramsMap);
                boolean upload = LVFileUploader.upload(destUrl, proxyIp, file, paramsMap);
                Log.i(TAG, "startUploadFile result:" + upload);
                // Cleared whatever upload returned, so the next call is accepted.
                isUploading = false;
            }
        }.start();
        return true;
    }


    /**
     * Accepts only a path to an existing regular file, so directories are refused here before the
     * private overload checks the busy flag and URL.
     */
    public boolean startUploadFile(final String filePath, final String destUrl, final String proxyIp, final Map<String, String> paramsMap) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        final File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        return startUploadFile(file, destUrl, proxyIp, paramsMap);
    }

    /**
     * Returns false when the log directory or any matching file is missing. Otherwise it returns
     * true once the zip thread is started, even if zipping or uploading later fails.
     */
    public boolean startUploadLog(final Context context, final Map<String, String> paramsMap) {
        Logging.d(TAG, "startUploadLog: method called.");

        final File logFileDir = LVFileUtils.getLogFileDir(context);
        if (logFileDir == null || !logFileDir.exists()) {
            Logging.e(TAG, "startUploadLog: log dir does not exist.");
            return false;
        }

        // Entries are added to the archive in the order returned, which is descending by file
        // name.
        File[] logFiles = getLogFiles(logFileDir.getPath(), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("linkv_");
            }
        });

        if (logFiles == null || logFiles.length == 0) {
            Logging.e(TAG, "startUploadLog: log file does not exist.");
            return false;
        }

        new Thread(() -> {
            ZipOutputStream out = null;
            FileInputStream in = null;
            try {
                String zipFile = "linkv_" + LVTimeUtils.getDayTime() + "_" + LVTimeUtils.getTime() + ".zip";
                // The "tmp" name does not match the "linkv_" filter, so this directory and the
                // archive inside it are never picked up as log files.
                File tmpDir = new File(addSlash(logFileDir.getPath()) + DIR_LOG_TEMP);
                if (!tmpDir.exists()) {
                    if (!tmpDir.mkdirs()) {
                        Logging.e(TAG, "startUploadLog: create dir failed, dir: " + tmpDir.getAbsolutePath());
                        return;
                    }
                }

                File packageFile = new File(addSlash(tmpDir.getAbsolutePath()) + zipFile);
                if (!packageFile.exists()) {
                    packageFile.createNewFile();
                }

                String srcFileName = null;
                out = new ZipOutputStream(new FileOutputStream(packageFile));
                // One 1 MiB buffer is reused for every entry.
                byte[] buf = new byte[1024 * 1024];
                for (File srcFile : logFiles) {
                    srcFileName = srcFile.getName();
                    ZipEntry zipEntry = new ZipEntry(srcFileName);
                    in = new FileInputStream(srcFile);
                    out.putNextEntry(zipEntry);

                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    in.close();
                    out.closeEntry();
                }
                // The archive must be finished and closed before upload so the file on disk is
                // complete.
                out.finish();
                out.close();

                Logging.d(TAG, "startUploadLog: create zip file success, path: " + packageFile.getAbsolutePath());
                // An empty proxy string is passed, unlike startUploadFile where the caller chooses
                // it.
                boolean uploadRet = LVFileUploader.upload(LVJNIBridge.NCMLogUploadUrl(), "", packageFile, paramsMap);
                Logging.d(TAG, "startUploadLog: upload zip file result: " + uploadRet);

                // Every file in tmpDir is deleted, including leftovers from earlier runs, because
                // the directory delete only succeeds once it is empty.
                File[] tmpFiles = tmpDir.listFiles();
                for (File f : tmpFiles) {
                    f.delete();
                }
                tmpDir.delete();

            } catch (Exception e) {
                Logging.e(TAG, "startUploadLog: ", e);

            } finally {
                LVFileUploader.close(in);
                LVFileUploader.close(out);
            }
        }).start();

        return true;
    }

    /**
     * 获取目录下匹配的文件(按文件名倒序排列)
     */
    public static File[] getLogFiles(String path, FilenameFilter filenameFilter) {
        // Returns null when the directory is missing, cannot be listed, or has no matching names;
        // otherwise returns full paths.
        File fs = new File(path);
        if (fs.exists()) {
            String[] files = fs.list(filenameFilter);
            if (files != null) {
                if (files.length == 0) {
                    return null;
                }
            } else {
                return null;
            }

            // Comparing name2 to name1 sorts in descending order, e.g. linkv_b before linkv_a.
            Arrays.sort(files, (name1, name2) -> name2.compareTo(name1));
            File[] fileResult = new File[files.length];
            for (int i = 0; i < fileResult.length; i++) {
                fileResult[i] = new File(addSlash(path) + files[i]);
            }
            return fileResult;
        }
        return null;
    }

    /**
     * Makes sure a file name can be appended: "logs" becomes "logs/", "logs/" stays the same, and
     * an empty or null path yields the separator alone.
     */
    public static String addSlash(String path) {
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }

        if (path.charAt(path.length() - 1) != File.separatorChar) {
            path += File.separatorChar;
        }
        return path;
    }
}
