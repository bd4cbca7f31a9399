/*
 * Keeps an Android Context in a static field and uses it to start a log upload tagged with app,
 * user and room ids. setContext must be called first, because until then uploadLog only logs the
 * request and returns.
 */
package com.lanvitor.rtc.entity;

import android.content.Context;

import com.lanvitor.rtc.internal.network.LVUploadManager;
import com.lanvitor.rtc.internal.src.Logging;

import java.util.HashMap;
import java.util.Map;

/**
 * 该类为SDK和 APP通讯的桥梁类
 */
public class LVSDKBridge {

    public static Context mContext;
    public static void uploadLog(String appId, String uid, String roomId){
        Logging.d("LVUploadManager","startUploadLog appId:"+appId+", uid: "+uid+", roomId: "+roomId);
        if(mContext == null){
            return;
        }
        // The three ids are stored under app_id, user_id and room_id exactly as passed, and
        // HashMap keeps a null id as a null value.
        Map<String, String> params = new HashMap<>();
        params.put("app_id",appId);
        params.put("user_id",uid);
        params.put("room_id",roomId);
        LVUploadManager.instance.startUploadLog(mContext,params);
    }
    public static void setContext(Context context){
        mContext = context;
    }
}
