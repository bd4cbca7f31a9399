/*
 * Static helpers that send JSON POST and plain GET requests directly over HttpURLConnection.
 * doPost does not wait for a result: it submits a retry loop around doPostInternal to a shared
 * pool that initExecutorService builds on first use. doPostSync and doGetSync block the calling
 * thread and return a Pair of status code and UTF-8 body text. None of the request methods throws;
 * any exception is logged and reported as status -1 with a null body.
 */
package com.lanvitor.rtc.internal.network;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LVHttpUtils {
    public static final String TAG = "LVHttpUtils";
    public static final String ENCODING = "UTF-8";

    public static ExecutorService mExecutorService;

    /**
     * 延迟创建后台线程池
     */
    public static void initExecutorService() {
        // Double-checked creation: the outer test skips locking once the pool exists, and the
        // inner test stops two threads that both saw null from each building a pool.
        if (mExecutorService == null) {
            synchronized (LVHttpUtils.class) {
                if (mExecutorService == null) {
                    int cpuCores = Runtime.getRuntime().availableProcessors();
                    // The pool has two core threads, a maximum of cpuCores * 12 (48 on a 4-core
                    // device), 60 s idle expiry for the extra threads and a 128-slot queue. Extra
                    // threads are only started once the queue is full, and when both are exhausted
                    // DiscardPolicy silently drops the task, so a submitted request may never run.
                    mExecutorService = new ThreadPoolExecutor(
                            2,
                            cpuCores * 2 * 6,
                            60,
                            TimeUnit.SECONDS,
                            new ArrayBlockingQueue<>(128),
                            Executors.defaultThreadFactory(),
                            new ThreadPoolExecutor.DiscardPolicy()
                    );
                }
            }
        }
    }

    public static void performOnThread(Runnable runnable) {
        initExecutorService();
        mExecutorService.execute(runnable);
    }

    // 异步请求
    public static void doPost(final String httpUrl, final String content, final int retryTimes) {
        Log.i(TAG, "doPost, url = " + httpUrl + ", content = " + content + ", retryTimes = " + retryTimes);

        performOnThread(() -> {
            // retryTimes is the total number of attempts, not the number of extra ones: 3 means up
            // to three requests, and 0 or less sends none. Attempts run back to back with no delay
            // between them.
            for (int i = 0; i < retryTimes; ++i) {
                int errCode = doPostInternal(httpUrl, content);
                // Only exactly 200 ends the loop; any other code, including other 2xx codes or -1,
                // triggers another attempt.
                if (errCode == HttpURLConnection.HTTP_OK) {
                    break;
                } else {
                    Log.i(TAG, "doPost, request with " + httpUrl + " return error code: " + errCode + ", retry times: " + i);
                }
            }
        });

    }

    /**
     * Returns the response status, or -1 when anything throws, such as a malformed URL, a
     * connection failure, or a connect or read wait longer than LVHttpManager.TIMEOUT_MILLIS.
     */
    public static int doPostInternal(String httpUrl, String content) {
        int errCode = -1;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(LVHttpManager.TIMEOUT_MILLIS);
            httpURLConnection.setReadTimeout(LVHttpManager.TIMEOUT_MILLIS);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.print(content);
            printWriter.flush();
            printWriter.close();
            // getResponseCode sends the request and waits for the status line, so this is where
            // the network timeouts take effect.
            errCode = httpURLConnection.getResponseCode();
            // For a status of 400 or above, HttpURLConnection.getInputStream throws, so the catch
            // below turns such responses into -1 rather than their real code.
            inputStream = httpURLConnection.getInputStream();
        } catch (Exception e) {
            Log.i(TAG, "doPostInternal, request occur an exception: " + e.getMessage());
            errCode = -1;
        } finally {
            // Runs after both success and failure, so the connection is released even when an
            // exception left the stream null.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return errCode;
    }

    // 同步请求
    public static Pair<Integer, String> doPostSync(String httpUrl, String content, int timeoutMillis) {
        Log.i(TAG, "doPostSync: " + httpUrl + " - " + content);
        int errCode = -1;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(timeoutMillis);
            httpURLConnection.setReadTimeout(timeoutMillis);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.print(content);
            printWriter.flush();
            printWriter.close();
            errCode = httpURLConnection.getResponseCode();
            // Non-200 responses return before the body is read; the finally block still
            // disconnects.
            if (errCode != HttpURLConnection.HTTP_OK) {
                return new Pair<>(errCode, null);
            }

            inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            int len;
            // Copies the body in 1 KB chunks until read reports end of stream with -1, holding the
            // whole body in memory.
            while ((len = inputStream.read(byteBuffer)) >= 0) {
                outputStream.write(byteBuffer, 0, len);
            }
            outputStream.flush();
            byte[] resultBytes = outputStream.toByteArray();
            // Decodes the whole body as UTF-8 regardless of any charset the server declares.
            String result = new String(resultBytes, ENCODING);
            Log.i(TAG, "doPostSync: " + errCode + " - " + result);
            return new Pair<>(errCode, result);
        } catch (Exception e) {
            Log.e(TAG, "doPostInternal, request occur an exception: " + e.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, since every path that does not throw returns inside the
        // try.
        return new Pair<>(-1, null);
    }

    // GET同步请求
    public static Pair<Integer, String> doGetSync(String httpUrl, int timeoutMillis) {
        Log.i(TAG, "doGetSync: " + httpUrl + " - " + timeoutMillis);
        int errCode;
        InputStream inputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(timeoutMillis);
            httpURLConnection.setReadTimeout(timeoutMillis);
            httpURLConnection.setUseCaches(false);
            errCode = httpURLConnection.getResponseCode();
            if (errCode != HttpURLConnection.HTTP_OK) {
                return new Pair<>(errCode, null);
            }

            inputStream = httpURLConnection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            int len;
            while ((len = inputStream.read(byteBuffer)) >= 0) {
                outputStream.write(byteBuffer, 0, len);
            }
            outputStream.flush();
            byte[] resultBytes = outputStream.toByteArray();
            String result = new String(resultBytes, ENCODING);
            Log.i(TAG, "doGetSync: " + errCode + " - " + result);
            return new Pair<>(errCode, result);
        } catch (Exception e) {
            Log.e(TAG, "doGetSync, request occur an exception: " + e.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new Pair<>(-1, null);
    }
}
