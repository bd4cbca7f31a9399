/*
 * Describes one HTTP request as a mutable set of settings: target URL, method, text or binary
 * body, headers, expected response type, retry count, priority, id, redirect URL and a cancel
 * flag. It also holds the listener that receives the request's lifecycle and response callbacks.
 * Callers fill it through the public fields or through the matching getters and setters, which
 * read and write the same fields, then hand the object to a sender. Multipart mode ties three
 * pieces of state together: the flag, the boundary, and a POST method with a matching Content-Type
 * header.
 */
package com.lanvitor.rtc.internal.network;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LVHttpMsg {
    public String redirectUrl;

    public enum ResponseType {
        TEXT,
        STREAM,
        BINARY;

        ResponseType() {
        }
    }

    public enum Method {
        GET,
        POST,
        PUT,
        DELETE;

        Method() {
        }
    }

    public interface HttpMsgListener {
        public void afterConnect();

        public void afterSend();

        public void beforeReadContent();

        public void beforeSend();

        public void onError(LVHttpException e);

        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, String resData);

        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, InputStream resData);

        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, byte[] resData);

        public void onSocketTimeOut(Exception exception);
    }

    /**
     * Gives empty bodies for every callback except onSocketTimeOut, so a concrete subclass must
     * still implement that one and can override only the others it needs.
     */
    public static abstract class AbstractHttpMsgListener implements HttpMsgListener {

        @Override
        public void afterConnect() {
        }

        @Override
        public void afterSend() {
        }

        @Override
        public void beforeReadContent() {
        }

        @Override
        public void beforeSend() {
        }

        @Override
        public void onError(LVHttpException e) {
        }

        @Override
        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, InputStream resData) {
        }

        @Override
        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, String resData) {
        }

        @Override
        public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, byte[] resData) {
        }

    }

    public boolean canceled = false;
    public byte[] reqBinaryData;
    public String reqTextData;
    public LVHttpMsg.HttpMsgListener listener;
    public Method method = Method.GET;
    public int priority = 0;
    public int retry = 0;      // 网络请求错误重试次数
    public LVHttpMsg.ResponseType type = LVHttpMsg.ResponseType.TEXT;
    public String url;
    public int id;

    public String mBoundary;

    /**
     * Keys are matched case-sensitively, so "Content-Type" and "content-type" would be stored as
     * two separate entries; the multipart Content-Type header is kept in this map too.
     */
    public Map<String, String> headers = new HashMap<>();

    public boolean mMultipartMode = false;

    public LVHttpMsg() {
    }

    public LVHttpMsg(String url) {
        this.url = url;
    }

    private void addMuiltpartHeader() {
        headers.put("Content-Type", "multipart/form-data; boundary=" + mBoundary);
    }

    /**
     * Copies every entry in and overwrites keys already present, so a map carrying Content-Type
     * replaces the multipart header set by enableMultipartMode.
     */
    public void addHeaders(Map<String, String> req) {
        headers.putAll(req);
    }

    /**
     * Also drops the multipart Content-Type header while leaving mMultipartMode and mBoundary set.
     */
    public void cleanHeader() {
        headers.clear();
    }

    /**
     * Call this after any setMethod or cleanHeader call you want to keep, since a later
     * setMethod(GET) or cleanHeader undoes the POST or the header it sets; a null boundary is
     * concatenated as the text "null".
     */
    public void enableMultipartMode(String boundary) {
        mMultipartMode = true;
        mBoundary = boundary;
        setMethod(Method.POST);
        addMuiltpartHeader();
    }


    /**
     * Returns the live map, so edits made by the caller change this message's headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getId() {
        return id;
    }

    public HttpMsgListener getListener() {
        return listener;
    }

    public Method getMethod() {
        return method;
    }

    public int getPriority() {
        return priority;
    }

    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public byte[] getReqBinaryData() {
        return reqBinaryData;
    }

    public String getReqTextData() {
        return reqTextData;
    }

    public int getRetry() {
        return retry;
    }

    public ResponseType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isMultipartMode() {
        return mMultipartMode;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setListener(HttpMsgListener listener) {
        this.listener = listener;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRedirectUrl(String redirectUrl) { this.redirectUrl = redirectUrl; }

    public void setReqBinaryData(byte[] reqBinaryData) {
        this.reqBinaryData = reqBinaryData;
    }

    public void setReqTextData(String reqTextData) {
        this.reqTextData = reqTextData;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setType(ResponseType type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
