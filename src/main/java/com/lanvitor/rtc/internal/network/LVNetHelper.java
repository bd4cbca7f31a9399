/*
 * Fetches IP geolocation data by building a GET LVHttpMsg, sending it through LVHttpManager's
 * shared instance, and handing the text reply to a ResponseCallback as a parsed JSONObject. It
 * also holds a static test-environment flag.
 */
package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LVNetHelper {
    public static final String URL_IP_INFO = "http://geoip.rtc.example/ip_geo";

    public static final String TAG = "LVNetHelper";
    public static boolean IS_TEST_ENV = false;

    static {
        setUseTestEnv(IS_TEST_ENV);
    }

    public interface ResponseCallback {
        void onResponse(JSONObject response, Exception exception);
    }

    /**
     * A null callback means nothing happens. A null or empty result gives a null JSON object with
     * the passed exception, and unparsable text such as "abc" gives null plus the JSONException,
     * which replaces any exception passed in.
     */
    public static void callResponse(ResponseCallback callback, String result, Exception exception) {
        if (callback == null) {
            return;
        }
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(result)) {
                json = new JSONObject(result);
            }
        } catch (JSONException e) {
            exception = e;
            e.printStackTrace();
        }
        callback.onResponse(json, exception);
    }

    /**
     * 请求IP地理位置信息
     */
    public static void requestIpInfo(final ResponseCallback callback) {
        LVHttpMsg message = new LVHttpMsg(URL_IP_INFO);
        message.setMethod(LVHttpMsg.Method.GET);
        message.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException e) {
                callResponse(callback, null, e);
            }

            @Override
            public void onResponse(int httpResponseCode, HashMap<String, String> resHeadersMap, int contentLength, String resData) {
                callResponse(callback, resData, null);
            }

            // Left empty, so a socket timeout is not passed on to the callback.
            @Override
            public void onSocketTimeOut(Exception exception) {
            }
        });
        LVHttpManager.getInstance().send(message);
    }

    public static void setUseTestEnv(boolean isUseTestEnv) {
        Log.i(TAG, "setUseTestEnv: " + isUseTestEnv);
        LVNetHelper.IS_TEST_ENV = isUseTestEnv;
    }
}
