/*
 * Sends one local file plus optional text fields to an HTTP endpoint as a multipart/form-data
 * POST, optionally through an HTTP proxy, and reports success only when the response body is JSON
 * whose code is 200. upload writes each field part, then the file part, then the closing boundary,
 * reads the whole response as one string, and in its finally block disconnects and closes every
 * stream through the null-tolerant close helper.
 */
package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LVFileUploader {

    public static final String TAG = "FileUploader";

    /**
     * Returns false on any IOException, unparsable response or code other than 200; params may be
     * null or empty, but localFile must be non-null because its name goes into the part header.
     */
    public static boolean upload(String uploadUrl, String proxyIp, File localFile, Map<String, String> params) {
        Logging.d(TAG, "upload start, uploadUrl: " + uploadUrl
                + ", proxyIp: " + proxyIp
                + ", localPath: " + localFile);
        // 分隔标识，取当前时间戳
        String BOUNDARY = String.format("%s", System.currentTimeMillis());
        HttpURLConnection conn = null;
        String LINE_END = "\r\n";
        String TWO_HYPHENS = "--";
        DataOutputStream dos = null;
        BufferedReader reader = null;
        FileInputStream fis = null;
        try {
            URL url = new URL(uploadUrl);
            if (!TextUtils.isEmpty(proxyIp)) {
                // Only the host comes from proxyIp; the proxy port is fixed at 80.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, 80));
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(LVHttpManager.TIMEOUT_MILLIS);
            conn.setReadTimeout(LVHttpManager.TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            dos = new DataOutputStream(conn.getOutputStream());
            // Each part opens with "--", the boundary and CRLF, so this prefix is reused before
            // every field.
            byte[] preByte = (TWO_HYPHENS + BOUNDARY + LINE_END).getBytes();

            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A field becomes header, blank line, value, CRLF; for key "uid" and value "7"
                    // this writes Content-Disposition: form-data;name="uid", an empty line, then
                    // 7.
                    String paramSb = String.format("Content-Disposition: form-data;name=\"%s\"" + LINE_END + LINE_END + "%s" + LINE_END, entry.getKey(), entry.getValue());
                    dos.write(preByte);
                    dos.write(paramSb.getBytes());
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(TWO_HYPHENS + BOUNDARY + LINE_END);
            // The file part is named "file" and has no Content-Type header, so raw bytes follow
            // directly after the blank line.
            sb.append("Content-Disposition: form-data;name=\"file\";filename=\"" + localFile.getName() + "\"" + LINE_END);
            sb.append(LINE_END);

            dos.write(sb.toString().getBytes());
            Logging.d(TAG, "upload sb: " + sb.toString());
            int bytes = 0;
            byte[] bufferOut = new byte[1024];
            fis = new FileInputStream(localFile);
            while ((bytes = fis.read(bufferOut, 0, bufferOut.length)) > 0) {
                dos.write(bufferOut, 0, bytes);
            }
            fis.close();

            // 请求结束标志
            byte[] end_data = (LINE_END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            // 取得响应内容
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder resultBuffer = new StringBuilder();
            String tempLine;
            while ((tempLine = reader.readLine()) != null) {
                resultBuffer.append(tempLine);
            }
            String result = resultBuffer.toString();
            Logging.d(TAG, "upload finish, result: " + result);
            try {
                JSONObject resultObj = new JSONObject(result);
                // optInt gives 0 when "code" is missing, so such a response counts as failure.
                if (resultObj.optInt("code") == 200) {
                    return true;
                }
            } catch (JSONException e) {
                Logging.e(TAG, "upload result parse error: ", e);
            }
        } catch (IOException e) {
            Logging.e(TAG, "upload file error: ", e);
        } finally {
            // This also runs after the early return true; closing fis a second time has no effect.
            if (conn != null) {
                conn.disconnect();
            }
            close(dos);
            close(reader);
            close(fis);
        }
        return false;
    }

    /**
     * Ignores null and swallows IOException so cleanup cannot replace the upload's result with an
     * exception.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Ignore.
        }
    }
}
