/*
 * Runs each LVHttpMsg off the caller's thread through LVHttpUtils.performOnThread. send loops over
 * attempts, execute makes one HttpURLConnection exchange and throws on an IO error or a non-2xx
 * status, and send turns the last exception into a single listener call. On each attempt that gets
 * far enough, the listener hooks fire in order: beforeSend, afterConnect, afterSend,
 * beforeReadContent, onResponse. With retries, the early hooks can therefore fire more than once
 * for one message. The shared instance keeps no per-request state.
 */
package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends LVHttpMsg requests on LVHttpUtils' shared pool and reports to the message's listener.
 * A message is tried 1 + retry times while it fails (IO error or non-2xx status); only the last
 * failure is reported. A canceled message is not sent again and reports nothing.
 */
public class LVHttpManager {
    public static final String TAG = "LVHttpManager";
    /**
     * Applies to connecting and to each read separately, so one attempt can wait well past 15 s in
     * total.
     */
    public static final int TIMEOUT_MILLIS = 15 * 1000;

    public static LVHttpManager instance = new LVHttpManager();

    public static LVHttpManager getInstance() {
        return instance;
    }

    public void send(final LVHttpMsg msg) {
        Log.i(TAG, "send, " + msg.method + " " + msg.url + ", retry = " + msg.retry);
        LVHttpUtils.performOnThread(() -> {
            Exception last = null;
            // With retry = 2, i runs 0, 1, 2 for three attempts. A negative retry makes no
            // attempt, and since last stays null nothing is reported.
            for (int i = 0; i <= msg.retry && !msg.canceled; i++) {
                try {
                    execute(msg);
                    // Success leaves the lambda here, so the failure report below is skipped.
                    return;
                } catch (IOException | LVHttpException e) {
                    Log.i(TAG, "send, " + msg.url + " failed (try " + i + "): " + e);
                    last = e;
                }
            }
            LVHttpMsg.HttpMsgListener listener = msg.listener;
            if (last == null || msg.canceled || listener == null) {
                return;
            }
            // SocketTimeoutException is an IOException, so it is checked first to get its own
            // callback.
            if (last instanceof SocketTimeoutException) {
                listener.onSocketTimeOut(last);
            } else if (last instanceof LVHttpException) {
                listener.onError((LVHttpException) last);
            } else {
                // Any other IOException is wrapped, with its toString as the message.
                listener.onError(new LVHttpException(last.toString()));
            }
        });
    }

    /**
     * One attempt. A 2xx reply goes to onResponse in the message's type; the STREAM type hands over
     * the open stream, which is closed when onResponse returns.
     */
    private void execute(LVHttpMsg msg) throws IOException, LVHttpException {
        LVHttpMsg.HttpMsgListener listener = msg.listener;
        HttpURLConnection conn = (HttpURLConnection) new URL(msg.url).openConnection();
        try {
            conn.setRequestMethod(msg.method.name());
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : msg.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Binary data wins when both bodies are set; text is encoded with
            // LVHttpUtils.ENCODING.
            byte[] body = msg.reqBinaryData != null ? msg.reqBinaryData
                    : msg.reqTextData != null ? msg.reqTextData.getBytes(LVHttpUtils.ENCODING) : null;
            // Must be set before connect; requests without a body do not open an output stream.
            conn.setDoOutput(body != null);
            if (listener != null) {
                listener.beforeSend();
            }
            conn.connect();
            if (listener != null) {
                listener.afterConnect();
            }
            if (body != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            if (listener != null) {
                listener.afterSend();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                // Any status outside 200..299, such as 304 or 404, fails this attempt and counts
                // toward the retries.
                throw new LVRespErrCodeException(code, msg.url);
            }
            HashMap<String, String> resHeaders = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, which is skipped. Repeated
            // headers are joined with commas.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    resHeaders.put(header.getKey(), TextUtils.join(",", header.getValue()));
                }
            }
            // This is -1 when the server sends no length.
            int length = conn.getContentLength();
            // A cancel that arrives after the status skips the body and the callback, and send
            // treats it as a success, so it is not retried.
            if (msg.canceled || listener == null) {
                return;
            }
            listener.beforeReadContent();
            try (InputStream in = conn.getInputStream()) {
                if (msg.type == LVHttpMsg.ResponseType.STREAM) {
                    // The listener must read the stream inside onResponse, because the try closes
                    // it right after.
                    listener.onResponse(code, resHeaders, length, in);
                    return;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    data.write(buf, 0, len);
                }
                if (msg.type == LVHttpMsg.ResponseType.BINARY) {
                    listener.onResponse(code, resHeaders, length, data.toByteArray());
                } else {
                    listener.onResponse(code, resHeaders, length, data.toString(LVHttpUtils.ENCODING));
                }
            }
        } finally {
            // This runs on every path, including thrown exceptions and the STREAM return.
            conn.disconnect();
        }
    }
}
