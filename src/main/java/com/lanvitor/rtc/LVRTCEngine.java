/*
 * Runs a single live-room engine that keeps the room, authorization and media settings and
 * forwards work to a native bridge, a capture/render proxy and an audio-mixing decoder. Callers
 * get the instance, may call initSDK to start IP-info refreshing, then call auth, which creates
 * the bridge and authorizes it. Only after that can loginRoom, publishing and playback do
 * anything, because most methods return early until mAuthResult is 0. Native events arrive through
 * LVEventListenerImpl and most are re-posted to the main looper before reaching the caller's
 * callbacks. logoutRoom stops the bridge and clears room data but keeps the authorization, while
 * unInitSDK releases everything and drops the singleton.
 */
package com.lanvitor.rtc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.rtc.beauty.LVBeautyManager;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.callback.LVResultCallback2;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.audiomixing.IAudioDecoder;
import com.lanvitor.rtc.internal.audiomixing.IAudioDecoderCallback;
import com.lanvitor.rtc.internal.audiomixing.LVAudioDecoder;
import com.lanvitor.rtc.internal.capture.CaptureRenderProxy;
import com.lanvitor.rtc.internal.entity.LVAndroidDeviceInfo;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.network.LVNetHelper;
import com.lanvitor.rtc.internal.receiver.LVHeadsetReceiver;
import com.lanvitor.rtc.internal.receiver.LVTelephoneReceiver;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioManager;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间管理类
 */
public class LVRTCEngine implements IAudioDecoder, IAudioDecoderCallback {

    public static final String TAG = "LVRTCEngine";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built engine;
     * unInitSDK sets it back to null so the next getInstance builds a new engine.
     */
    public static volatile LVRTCEngine g_instance;

    //==================内部功能控制======================

    public Context mAppContext;

    //0，代表关闭软解，1代表开启软解，-1代表未设置
    public int mUseSoftwareVideoEncoder = -1;
    /**
     * Uses the same convention as the encoder flag. Only setVideoDecoderMode writes it, and only
     * with 0 or 1. doEnterRoom reads it, so it must be set before loginRoom.
     */
    public int mUseSoftwareVideoDecoder = -1;
    /**
     * Stays -1 unless set elsewhere and is copied unchanged into the signal timeout of the
     * enter-room parameters.
     */
    public int mTimeoutSignalSecExternal = -1;
    /**
     * Copied unchanged into the media timeout of the enter-room parameters; -1 is passed through
     * as is.
     */
    public int mTimeoutMediaSecExternal = -1;
    /**
     * Stays -1 until setAudioModel runs, and doEnterRoom sends it to the bridge again before every
     * enterRoom, so a value set before auth still takes effect.
     */
    public int mAudioModel = -1;

    /**
     * When true, both sendVideoFrame overloads drop each frame before it reaches the bridge.
     * Capture itself keeps running.
     */
    public boolean mMuteLocalVideo = false;

    /**
     * Read only when initLiveRoom builds the bridge, so a change after the first auth does not
     * reach the existing bridge.
     */
    public static int sLogLevel = 1;

    //==================音频相关属性=======================

    public boolean mExternalAudioInputEnabled = false;
    /**
     * Sent with the enter-room parameters only when mExternalAudioInputEnabled is true.
     * resetAudioConfig replaces it with a default on every logout.
     */
    public LVExternalAudioConfig mAudioRecordConfig = new LVExternalAudioConfig();
    /**
     * Created in initLiveRoom together with the bridge, so it is null until the first auth. The
     * mixing methods below use it without a null check.
     */
    public IAudioDecoder mAudioDecoder;

    //===============推流器相关属性=========================

    public LVAVConfig mAVConfig = new LVAVConfig(LVAVConfig.PROFILE_360P);

    /**
     * Holds the caller's microphone choice as a mute flag so the phone-idle handler can restore it
     * after a call has forced muting.
     */
    public boolean mIsOutPutMute;

    /**
     * Built once in the constructor. It only gets the bridge when initLiveRoom runs, and it
     * receives every AV config change.
     */
    public CaptureRenderProxy mCaptureRenderProxy;

    //=================直播房间相关属性=======================

    public String mAppRoomId;
    /**
     * Sent as "iso_cc" in the auth JSON. Because org.json drops a key whose value is null, the key
     * is left out when this was never set.
     */
    public String mIsoCC;
    /**
     * Set by auth and again by loginRoom, sent as "user_id" in the auth JSON, and cleared by
     * resetData on logout.
     */
    public String mUserId;
    public boolean mIsHost;

    //==================回调对象，由调用方传入======================

    public LVRTCCallback mLiveRoomCallback;
    /**
     * Stored by loginRoom only on the path that calls doEnterRoom. onEnterRoomComplete later
     * delivers the asynchronous result through it.
     */
    public LVResultCallback2<Integer, ArrayList<LVUser>> mLoginCallback;
    /**
     * Kept for onExitRoomComplete. doLogoutRoom also calls the same callback directly with 0.
     */
    public LVResultCallback1<Integer> mLogoutRoomCallback;

    /**
     * Null until initLiveRoom and again after unInitSDK. Almost every public method checks it and
     * becomes a no-op when it is null.
     */
    public volatile LVJNIBridge mRtcContext;

    /**
     * Bound to the main looper. Room events, auth results and the hourly IP-info refresh are
     * posted here, and unInitSDK removes everything still pending.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    //从服务器获取的链接信息
    public JSONObject mIpInfo = null;

    //-1代表未设置鉴权，0代表鉴权成功，其余值代表为鉴权失败错误码
    public int mAuthResult = -1;
    public final Object mUrlsListLock = new Object();
    public boolean mTextureInput;

    /**
     * Every roomLog call ends here and is written at debug level under TAG.
     */
    public final LVResultCallback2<String, String> mRtcLogCallback = (tag, msg) -> Logging.d(tag, msg);

    /**
     * Wraps the same filter manager that the capture proxy uses as its local render callback.
     */
    public LVBeautyManager mLVBeautyManager;
    /**
     * This single instance is shared by LVBeautyManager and the capture proxy, so beauty changes
     * made through the manager reach locally rendered frames.
     */
    public final BeautyFilterManager mBeautyFilterManager;

    /**
     * Non-null only while registered; registerReceiver sets it and unRegisterReceiver clears it.
     */
    public LVHeadsetReceiver mHeadsetReceiver;

    /**
     * Non-null only while registered. It routes call-state changes to
     * TelephoneReceiverCallbackImpl, which mutes audio output during calls.
     */
    public LVTelephoneReceiver mPhoneReceiver;

    /**
     * Uses double-checked locking on the class. The context matters only on the first call; later
     * calls return the existing engine and ignore their argument.
     */
    public static LVRTCEngine getInstance(Context context) {
        if (g_instance == null) {
            synchronized (LVRTCEngine.class) {
                if (g_instance == null) {
                    g_instance = new LVRTCEngine(context);
                }
            }
        }
        return g_instance;
    }

    /**
     * Prefers the application context for long-lived uses. The capture proxy, however, is built
     * with the context exactly as passed in.
     */
    public LVRTCEngine(Context context) {
        roomLog("init  context=" + context);
        mAppContext = context;
        if (context != null) {
            if (context.getApplicationContext() != null) {
                mAppContext = context.getApplicationContext();
            }
        }
        // Resets to the 360p profile before the proxy is created, so the proxy is set up with this
        // default config.
        resetAVConfig();
        mCaptureRenderProxy = new CaptureRenderProxy(context);
        mCaptureRenderProxy.setLiveClient(this);
        mCaptureRenderProxy.setAVConfig(mAVConfig);
        // The chained assignment puts the application context into two static holders at once.
        LVAndroidDeviceInfo.context = LVSDKBridge.mContext = mAppContext;
        mBeautyFilterManager = new BeautyFilterManager();
        mLVBeautyManager = new LVBeautyManager(mBeautyFilterManager);
        mCaptureRenderProxy.setLVLocalRenderCallback(mBeautyFilterManager);
        if (mLiveRoomCallback != null) {
            mCaptureRenderProxy.setLiveRoomCallback(mLiveRoomCallback);
        }
        // Starts with external audio input off and a default external audio config.
        resetAudioConfig();

    }

    //获取SDK版本号
    public static int versionNumber() {
        return LVJNIBridge.NCMRtcGetSDKVersion();
    }

    //获取编译版本
    public static String buildVersion() {
        return LVJNIBridge.NCMRtcGetBuildVersion();
    }

    //获取SDK版本名称
    public static String versionName() {
        return LVJNIBridge.NCMRtcGetVersionName();
    }

    //设置测试环境
    public static void setUseTestEnv(boolean state) {
        // Switches the native side and the HTTP helper together, so IP-info requests and the
        // native engine point at the same environment.
        LVJNIBridge.NCMRtcUseTestEnv(state);
        LVNetHelper.setUseTestEnv(state);
    }

    //设置服务器地址
    public static void setDebugServerIp(String ip) {
        LVJNIBridge.NCMSetDebugServerIp(ip);
    }

    //设置使用海外环境
    public static void setUseInternationalEnv(boolean state) {
        LVJNIBridge.NCMRtcUseInternationalEnv(state);
    }

    //设置日志等级
    public static void setLogLevel(int logLevel) {
        // An invalid level is ignored and the previous level stays. A valid one affects only
        // bridges created afterwards.
        if (!LVConstants.LogLevel.isRightLevel(logLevel)) {
            return;
        }
        sLogLevel = logLevel;
    }

    private void resetAVConfig() {
        mAVConfig = new LVAVConfig(LVAVConfig.PROFILE_360P);
    }

    /**
     * Runs in the constructor and on every logout through resetData, so external audio input has
     * to be enabled again before each loginRoom.
     */
    private void resetAudioConfig() {
        mExternalAudioInputEnabled = false;
        mAudioRecordConfig = new LVExternalAudioConfig();
    }

    /**
     * Clears only room-scoped state. mAuthResult, the bridge, mIsoCC and mAVConfig are kept, so a
     * later loginRoom needs no new auth.
     */
    private void resetData() {
        mLiveRoomCallback = null;
        mLoginCallback = null;
        mAppRoomId = null;
        mUserId = null;
        mIsHost = false;

        resetAudioConfig();
    }

    @SuppressLint("WrongConstant")
    private void setEngineAVConfigMayModify() {

        if (mRtcContext == null) {
            return;
        }

        if (needAuth()) {
            return;
        }
        mRtcContext.setAVConfig(mAVConfig);
    }

    /**
     * 添加一个渲染流
     *
     * @param context ui上下文
     * @param view 视频流容器
     */
    public void addDisplayView(Context context, LVDisplayView view) {
        mCaptureRenderProxy.addDisplayView(context, view);
    }

    /**
     * 移除一个渲染流
     * @param byUserId
     */
    public void removeDisplayView(String byUserId) {
        mCaptureRenderProxy.removeDisplayView(byUserId);
    }

    public void removeDisplayView(LVDisplayView displayView) {
        mCaptureRenderProxy.removeDisplayView(displayView);
    }

    //设置由外部设置KEY和密码
    public synchronized void auth(String key, String pw, String username, LVResultCallback1<Integer> callback) {
        // The first call creates the bridge before requesting auth, so requestAuth can rely on
        // mRtcContext. The key and pw become requestAuth's appKey and appId.
        if (mRtcContext == null) {
            initLiveRoom();
        }
        mUserId = username;
        // The result is first posted to the caller on the main thread. Any non-zero result then
        // runs doLogoutRoom(null) at once, which stops the bridge and clears the user id stored
        // above.
        requestAuth(key, pw, true, result -> {
            doOnInitResult(callback, result);
            if (result != 0) {
                roomLog("doOnInitResult  result: " + result);
                doLogoutRoom(null);
            }
        });
    }

    //设置拉流的视频质量统计周期
    public void setPlayQualityMonitorCycle(int periodMS) {
        roomLog("setPlayQualityMonitorCycle: " + periodMS);
        // Ignored before the bridge exists or before auth succeeds; the period in milliseconds is
        // passed through unchanged.
        if (mRtcContext == null || needAuth()) {
            return;
        }
        mRtcContext.setPlayQualityMonitorCycle(periodMS);
    }

    //设置推流的视频质量统计周期
    public void setPublishQualityMonitorCycle(int periodMS) {
        roomLog("setPublishQualityMonitorCycle: " + periodMS);
        // Same gating as the play cycle; the period goes to the bridge unchanged.
        if (mRtcContext == null || needAuth()) {
            return;
        }
        mRtcContext.setPublishQualityMonitorCycle(periodMS);
    }

    /**
     * 设置当前在直播间的模式
     * @param audioModel
     */
    public void setAudioModel(int audioModel) {
        // Stored before the bridge check, so a model set before auth is still sent by doEnterRoom.
        // This setter is not gated on auth.
        mAudioModel = audioModel;
        roomLog("mAudioModel: " + mAudioModel);
        if (mRtcContext == null) {
            return;
        }
        mRtcContext.setAudioModel(audioModel);
    }

    /**
     * 设置音频回调。
     * @param flags AudioRecordType，拼接进行设置
     */
    public void setAudioRecordFlag(LVConstants.AudioRecordType... flags) {
        roomLog("setAudioRecordEnable   enable：" + flags);
        // Requires both a bridge and a successful auth; otherwise the flags are dropped and not
        // remembered.
        if (mRtcContext == null) {
            return;
        }

        if (needAuth()) {
            return;
        }
        mRtcContext.setAudioRecordEnable(flags);
    }

    /**
     * 设置是否使用软解，
     *
     * 请注意，此接口必须在进入房间前设置，进房后调用则不会生效。
     *
     * @param isSoftDecMode 1： 软解； 0： 硬解。
     */
    public void setVideoDecoderMode(int isSoftDecMode) {
        roomLog("setEncoderMode, softwareDecoder: " + isSoftDecMode);
        // Any value other than 0 or 1 is ignored and the previous setting stays.
        if (isSoftDecMode == 1 || isSoftDecMode == 0) {
            mUseSoftwareVideoDecoder = isSoftDecMode;
        }
    }

    /**
     * 设置独立音频配置
     *
     * @param config
     */
    public void setExternalAudioConfig(LVExternalAudioConfig config) {
        // Only stores the reference. It matters only if enableExternalAudioInput(true) is also
        // called before loginRoom.
        mAudioRecordConfig = config;
    }

    /**
     * 获取独立音频配置
     */
    public LVExternalAudioConfig getExternalAudioConfig() {
        return mAudioRecordConfig;
    }

    /**
     * 是否使用外部音频数据输入来进行编码，而非SDK内部的音频采集模块。
     *
     * 该接口需在进房前使用，且需要您自己处理获取PCM数据的逻辑，并根据setExternalAudioConfig中的配置信息
     * 将PCM数据通过sendAudioFrame接口传递到SDK内部进行编码传输。
     * @param enabled true: 关闭SDK内部的音频采集模块；false：保持SDK内部的音频采集模块开启。
     */
    public void enableExternalAudioInput(boolean enabled) {
        // Read by doEnterRoom to decide whether the external audio config is sent.
        // resetAudioConfig turns it off again on logout.
        mExternalAudioInputEnabled = enabled;
    }

    /**
     * 向SDK内部输入PCM格式的音频数据
     *
     * @param buf
     * @return 未初始化时返回0
     */
    public int sendAudioFrame(byte[] buf){
        // Unlike video, not gated on auth; returns 0 when there is no bridge.
        if(mRtcContext != null){
            return mRtcContext.pushExternalAudioBuffer(buf);
        }
        return 0;
    }

    public void sendVideoFrame(ByteBuffer rgba, int texWidth, int texHeight, int angle, int format, long timeStamp, String customId) {
        // Checks run in order: auth, local video mute, frame format, then the bridge. Exceptions
        // from the native call are logged and not rethrown.
        if (needAuth()) {
            return;
        }
        if (mMuteLocalVideo) return;
        if (!LVConstants.VideoFrameType.isRightFrameType(format)) {
            mRtcLogCallback.onResult(TAG, "sendVideoFrame  format error!!!!!");
            return;
        }
        if (mRtcContext != null) {
            try {
                mRtcContext.onCaptureFrame(rgba, texWidth, texHeight, timeStamp, angle, format, customId);
            } catch (Exception e) {
                e.printStackTrace();
                roomLog("sendVideoFrame  error!!!  e: " + e.getMessage());
            }
        }
    }

    /**
     * 发送视频帧
     * @param textureID  纹理ID
     * @param texWidth    纹理的宽
     * @param texHeight   纹理的高
     * @param transformMatrix  纹理的矩阵
     * @param timeStamp        保持跟采集时间一致
     * @param userId   用户ID
     */
    public void sendVideoFrame(int textureID, int texWidth, int texHeight, float[] transformMatrix, long timeStamp, String userId) {
        // The texture path has no format check, and exceptions from the native call are only
        // printed.
        if (needAuth()) {
            return;
        }
        if (mMuteLocalVideo) return;
        if (mRtcContext != null) {
            try {
                mRtcContext.OnTextureFrameCaptured(texWidth, texHeight, textureID, transformMatrix, timeStamp, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setPlayVolume(int volume) {
        if (mRtcContext != null) {
            // Passes an empty user id. The per-user overload below rejects empty ids, so this
            // overload is the only one that sends an empty id.
            mRtcContext.setPlayVolume("", volume);
        }
    }

    public void setPlayVolume(String uid, int volume) {
        // An empty or null uid is ignored, as is any call made before the bridge exists.
        if (mRtcContext == null || TextUtils.isEmpty(uid)) {
            return;
        }
        mRtcContext.setPlayVolume(uid, volume);
    }

    /**
     * 设置音视频配置
     *
     * @param config
     */
    public void setAVConfig(LVAVConfig config) {
        // The config is stored first and then pushed to the bridge if auth has succeeded. It
        // always reaches the capture proxy, even before auth.
        mAVConfig = config;
        roomLog("setAVConfig: " + mAVConfig.toString());
        setEngineAVConfigMayModify();
        mCaptureRenderProxy.setAVConfig(config);
    }


    /**
     * 设置混音的原始流参数及混音编码配置
     * @param config
     */
    public void mixStream(LVMixStreamConfig config) {
        roomLog("mixStream, config: " + (config != null ? config.toString() : "null"));
        // A null config is ignored. Completion comes back through mStreamMixCallback and is posted
        // to the caller as onMixComplete.
        if (config == null)
            return;
        if (mRtcContext == null || needAuth()) {
            return;
        }
        mRtcContext.mixStream(config, mStreamMixCallback);
    }

    /**
     * 停止混流
     */
    public void stopMixStream() {
        mRtcLogCallback.onResult(TAG, "stopMixStream");
        // Not gated on auth; only needs a bridge.
        if (mRtcContext != null) {
            mRtcContext.stopMixStream();
        }
    }

    /**
     * 获取当前音视频配置
     *
     * @return
     */
    public LVAVConfig getAVConfig() {
        return mAVConfig;
    }

    public void setOutputVideoRotation(LVConstants.LVVideoRotation rotation) {
        // Passes the rotation's numeric value to the capture proxy; the bridge is not involved.
        mCaptureRenderProxy.setOutputVideoRotation(rotation.rotation());
    }

    /**
     * 获取用户的音量
     * @param userId
     * @return
     */
    public int getSoundLevelByUserId(String userId) {
        if (mRtcContext != null) {
            // Returns 0 when there is no bridge, the same value as in sendAudioFrame.
            return mRtcContext.getSoundLevelByUserId(userId);
        }
        return 0;
    }

    /**
     * 开始播放对应userId的流
     *
     * @param userId
     * @return true, 方法调用正常
     * false,userId为空或未鉴权
     */
    public boolean startPlayingStream(String userId) {

        roomLog("startPlayingStream  uid=" + userId);
        // An empty id or a missing auth returns false. With no bridge it still returns true
        // without starting anything, so true only means the checks passed.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        if (needAuth()) {
            return false;
        }
        if (mRtcContext != null) {
            mRtcContext.startPlayingStream(userId);
        }
        return true;
    }

    /**
     * 停止播放对应userId的流
     *
     * @param userId
     * @return true, 方法调用正常
     * false,userId为空
     */
    public boolean stopPlayingStream(String userId) {

        roomLog("stopPlayingStream  uid=" + userId);
        // Not gated on auth, so streams can be stopped after auth is lost.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (mRtcContext != null) {
            mRtcContext.stopPlayingStream(userId);
        }
        return true;
    }

    /**********************************************************************************************
     * Private Methods                                                                            *
     **********************************************************************************************
     */

    private void initLiveRoom() {
        // When no log directory is found, the bridge gets a null log path.
        File logFile = LVFileUtils.getLogFileDir(mAppContext);
        String logPath = null;
        if (logFile != null) {
            logPath = logFile.getAbsolutePath();
        }
        roomLog("initLiveRoom   findLogPath  path: " + logPath);
        mRtcContext = new LVJNIBridge(mAppContext, sLogLevel, logPath);
        // The listener is installed before any other bridge call, so events produced during setup
        // are not lost.
        mRtcContext.setListener(new LVEventListenerImpl());
        // Applies IP info that arrived before the bridge existed; later updates come through
        // requestIpInfo.
        if (mIpInfo != null) {
            mRtcContext.setIpInfo(mIpInfo);
        }
        // The decoder mixes into this bridge and reports progress back to the engine through the
        // IAudioDecoderCallback methods.
        mAudioDecoder = new LVAudioDecoder(mAppContext, mRtcContext);
        ((LVAudioDecoder) mAudioDecoder).setDecoderCallback(this);
        mCaptureRenderProxy.setRtcContext(mRtcContext);
    }


    public void setLiveRoomCallback(LVRTCCallback liveRoomCallback) {
        // Also forwarded to the capture proxy. Event handlers read the field when they fire, so
        // replacing it affects later events.
        mLiveRoomCallback = liveRoomCallback;
        if (mCaptureRenderProxy != null) {
            mCaptureRenderProxy.setLiveRoomCallback(liveRoomCallback);
        }
    }

    private boolean needAuth() {
        // The unset value -1 and every error code count as unauthorized, so only an auth result of
        // exactly 0 opens the gated methods.
        return mAuthResult != 0;
    }

    private void requestIpInfo() {
        // Starts a repeating refresh. Each run schedules the next one whatever the response, and a
        // null response keeps the previous info.
        mRtcLogCallback.onResult(TAG, "requestIpInfo  request start.");
        LVNetHelper.requestIpInfo((ipInfo, e) -> {
            roomLog("requestIpInfo  onResponse  ipInfo:" + (ipInfo == null ? "" : ipInfo.toString()));
            if (ipInfo != null) {
                // This compares references, not contents, so any new response object is treated as
                // changed and pushed to the bridge.
                boolean urlsChanged = (ipInfo != mIpInfo);
                mIpInfo = ipInfo;
                if (mRtcContext != null && urlsChanged) {
                    mRtcContext.setIpInfo(mIpInfo);
                }
            }
        }
        );
        // 每小时重新获取一次
        mHandler.postDelayed(this::requestIpInfo, 60 * 60 * 1000);
    }

    //========================Call Back===============================

    private void doOnAddMember(final LVRTCCallback callback, final LVUser user) {
        // All doOn helpers drop the event when the callback is null and otherwise post to the main
        // thread. The callback is captured when the helper is called, not when the post runs.
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onAddRemoter(user));
    }

    private void doOnEnterRoomResult(final LVResultCallback2<Integer, ArrayList<LVUser>> callback, final int result, final ArrayList<LVUser> userList) {
        if (callback == null) {
            return;
        }
        // Receivers are registered only after a successful login whose caller supplied a login
        // callback, because a null callback returns before this post.
        mHandler.post(() -> {
            callback.onResult(result, userList);
            if (result == 0) {
                registerReceiver();
            }
        });
    }

    private void doOnExitRoomComplete(final LVResultCallback1<Integer> callback) {
        if (callback == null) {
            return;
        }
        // Always reports 0; no failure code reaches the logout callback.
        mHandler.post(() -> callback.onResult(0));
    }

    private void doOnInitResult(final LVResultCallback1<Integer> callback, final int result) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onResult(result));
    }

    private void doOnKickOff(final LVRTCCallback callback, final int code, final String reason) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onKickOff(code, reason));
    }

    private void doOnMixerResult(final LVRTCCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onMixComplete(success));
    }

    private void doOnPlayStateUpdate(final LVRTCCallback callback, final String streamId, final String userId, final int code) {
        if (callback == null) {
            return;
        }
        // The stream id is accepted but not passed to the caller.
        mHandler.post(() -> callback.onPlayStateUpdate(code, userId));
    }

    private void doOnPublishStateUpdate(final LVRTCCallback callback, final String streamId, final int code) {
        if (callback == null) {
            return;
        }
        // Only the code reaches the caller; the stream id is dropped.
        mHandler.post(() -> callback.onPublishStateUpdate(code));
    }

    private void doOnRemoveMember(final LVRTCCallback callback, final String userId) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onDeleteRemoter(userId));
    }

    private void doOnRoomDisconnect(final LVRTCCallback callback, final int result) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> {
            callback.onRoomDisconnected(result);
        });
    }

    private void doOnRoomReconnected(final LVRTCCallback callback){
        if (callback == null) {
            return;
        }
        mHandler.post(callback::onRoomReconnected);
    }

    private void doLogoutRoom(LVResultCallback1<Integer> callback) {
        // Stops mixing and the bridge, but does not release the bridge, so it can be reused for
        // the next loginRoom without new auth.
        roomLog("doLogoutRoom  callback = " + callback);

        if (mAudioDecoder != null) {
            mAudioDecoder.stopAudioMixing();
        }

        if (mRtcContext != null) {
            mRtcContext.stop();
        }
        // Receivers are removed before room data is cleared. The caller's callback runs
        // synchronously on the current thread after cleanup.
        unRegisterReceiver();
        resetData();
        if (callback != null) {
            callback.onResult(0);
        }
    }

    private void requestAuth(String appKey, String appId, boolean isInit, final LVResultCallback1<Integer> callback) {
        roomLog("requestAuth  appId: " + appKey + ", callback: " + callback);
        // Empty credentials post 1000 and the bridge is not contacted.
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appId)) {
            doOnInitResult(callback, 1000);
            return;
        }
        // Once authorized, further calls post 0 without contacting the bridge.
        if (!needAuth()) {
            doOnInitResult(callback, 0);
            return;
        }
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("iso_cc", mIsoCC);
            jobj.put("user_id", mUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // mRtcContext must already exist, which auth ensures. mAuthResult is updated before the
        // isInit check, so every result changes the gating even when no result is reported.
        mRtcContext.auth(appKey, appId, jobj, res -> {
            mAuthResult = res;
            roomLog("onResult: " + res);
            if (!isInit) {
                return;
            }
            doOnInitResult(callback, res);
        });
    }

    private boolean doEnterRoom(boolean isAudioOnly) {

        // Without a bridge it returns false, and loginRoom reports 1003 for that.
        if (mRtcContext == null) {
            return false;
        }
        LVEnterRoomParams params = new LVEnterRoomParams();
        params.setRoomId(mAppRoomId);
        params.setHost(mIsHost);
        params.setUserId(mUserId);
        params.setAudioOnly(isAudioOnly);
        params.setEncoderFlag(mUseSoftwareVideoEncoder);
        params.setDecoderFlag(mUseSoftwareVideoDecoder);
        params.setSignalTimeoutSec(mTimeoutSignalSecExternal);
        params.setMediaTimeoutSec(mTimeoutMediaSecExternal);
        // Sends the external audio config only when external input is enabled; otherwise null.
        params.setExternalAudioConfig(mExternalAudioInputEnabled ? mAudioRecordConfig : null);
        roomLog("enterRoom params: " + params.toString());
        // The audio model goes to the bridge before enterRoom, and the AV config is applied after
        // it.
        mRtcContext.setAudioModel(mAudioModel);
        roomLog("mAudioModel: " + mAudioModel);
        boolean res = mRtcContext.enterRoom(params);
        setEngineAVConfigMayModify();
        roomLog("enterRoom av config: " + mAVConfig.toString());
        return res;
    }

    private void roomLog(final String msg) {
        mRtcLogCallback.onResult(TAG, msg);
    }

    //==================LiveRoom 对外提供方法==================================

    public void setVideoEncoderMode(int isSoftwareCodec) {
        roomLog("setEncoderMode   isSoftwareCodec=" + isSoftwareCodec);
        // Values other than 0 or 1 are ignored. The flag is read only by doEnterRoom, so it must
        // be set before loginRoom.
        if (isSoftwareCodec == 1 || isSoftwareCodec == 0) {
            mUseSoftwareVideoEncoder = isSoftwareCodec;
        }
    }

    public void setISOCountryCode(String isoCC) {
        this.mIsoCC = isoCC;
    }

    /**
     * Error codes posted to the callback are 1000 for an empty room or user id, 1001 when auth was
     * never called, 1002 when auth has not succeeded, 1003 when enterRoom returns false and 2001
     * when it throws. On the normal path nothing is reported here; onEnterRoomComplete later
     * reports 0 or 2002.
     */
    public void loginRoom(String roomId,String userId, boolean isHost,boolean isAudioOnly,final LVResultCallback2<Integer, ArrayList<LVUser>> callback) {
        roomLog("loginRoom  roomId=" + roomId + ", userId=" + userId + ", isAudioOnly=" + isAudioOnly);
        int result;
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId)) {
            result = 1000;
        } else {
            if (mRtcContext == null) {
                result = 1001;
            } else {
                if (!needAuth()) {
                    // These fields are stored before doEnterRoom because it builds the enter-room
                    // parameters from them.
                    mAppRoomId = roomId;
                    mLoginCallback = callback;
                    mUserId = userId;
                    mIsHost = isHost;
                    try {
                        if (!doEnterRoom(isAudioOnly)) {
                            doOnEnterRoomResult(callback, 1003, null);
                        }
                    } catch (final Exception e) {
                        // A failed enter stops the bridge, but the room fields stored above are
                        // kept until the next logout.
                        if (mRtcContext != null) {
                            mRtcContext.stop();
                        }
                        doOnEnterRoomResult(callback, 2001, null);
                    }
                    return;
                } else {
                    result = 1002;
                }
            }
        }
        doOnEnterRoomResult(callback, result, null);
    }

    public void logoutRoom( LVResultCallback1<Integer> callback) {
        roomLog("logoutRoom  callback = " + callback);
        // Kept so onExitRoomComplete can report later. doLogoutRoom also reports 0 at once.
        this.mLogoutRoomCallback = callback;
        doLogoutRoom(callback);
    }

    public void startPublishing() {
        mRtcLogCallback.onResult(TAG, "startPublishing");
        // Starting needs both a bridge and auth. Stopping, below, needs only a bridge.
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.startPublishing();
        }
    }

    public void stopPublishing() {
        mRtcLogCallback.onResult(TAG, "stopPublishing");
        if (mRtcContext != null) {
            mRtcContext.stopPublishing();
        }
    }

    public void startSoundLevelMonitor(int interval) {
        roomLog("startSoundLevelMonitor: " + interval);
        if (mRtcContext == null || needAuth()) {
            return;
        }
        // The interval is passed through unchanged and is not checked here.
        mRtcContext.setAudioVolumeCallback(true, interval);
    }

    public void stopSoundLevelMonitor() {
        mRtcLogCallback.onResult(TAG, "stopSoundLevelMonitor");
        if (mRtcContext == null || needAuth()) {
            return;
        }
        // Disabling sends a fixed interval of 100 along with false.
        mRtcContext.setAudioVolumeCallback(false, 100);
    }

    public void switchCamera(LVConstants.LVRTCCameraPosition facing) {
        // Camera calls go to the capture proxy only and work without auth.
        mCaptureRenderProxy.switchCameraWithFacing(facing.value());
    }

    public void startCapture() {
        mCaptureRenderProxy.startCapture();
    }

    public void stopCapture() {
        mCaptureRenderProxy.stopCapture();
    }

    /**
     * 是否打开内部采集
     * @param enable
     */
    public void enableMic(boolean enable) {
        roomLog("enableMic，enable=" + enable);
        // Stored inverted. initLiveRoom does not send it to a new bridge; it is sent here and
        // again when the phone becomes idle.
        mIsOutPutMute = !enable;
        if (mRtcContext != null) {
            mRtcContext.setOutPutMute(mIsOutPutMute);
        }
    }

    /**
     * 停止/恢复 传输画面
     * @param mute
     */
    public void muteLocalVideo(boolean mute) {
        // Only sets the flag that the sendVideoFrame overloads check; nothing is sent to the
        // bridge.
        mMuteLocalVideo = mute;
    }

    /**
     * 设置是否启用扬声器
     * @param enable
     */
    public void enableSpeakerphone(boolean enable) {
        roomLog("enableSpeakerphone  enable=" + enable);
        // Requires a bridge; a call made before auth is lost.
        if (mRtcContext != null) {
            mRtcContext.setSpeakerphoneOn(enable);
        }
    }

    public LVBeautyManager getLVBeautyManager() {
        return mLVBeautyManager;
    }

    public void setLocalVideoRotation(LVConstants.LVVideoRotation rotation) {
        mCaptureRenderProxy.setLocalVideoRotation(rotation.rotation());
    }

    public void setAecMode(LVConstants.Audio3AMode mode) {
        if (mRtcContext != null) {
            // Requires a bridge and is not remembered, so it must be called after auth to take
            // effect.
            mRtcContext.setAecMode(mode);
        }
    }

    public void setNsMode(LVConstants.Audio3AMode mode) {
        if (mRtcContext != null) {
            mRtcContext.setNsMode(mode);
        }
    }

    @Deprecated
    public void enableSoftwareNS(boolean nsEnabled) {
        // true maps to SOFTWARE and false to HARDWARE noise suppression.
        setNsMode(nsEnabled ? LVConstants.Audio3AMode.SOFTWARE : LVConstants.Audio3AMode.HARDWARE);
    }

    @Deprecated
    public void enableSoftwareAec(boolean aecEnabled) {
        // true maps to SOFTWARE and false to HARDWARE echo cancellation.
        setAecMode(aecEnabled ? LVConstants.Audio3AMode.SOFTWARE : LVConstants.Audio3AMode.HARDWARE);
    }

    public boolean isTextureInput() {
        return mTextureInput;
    }

    public void enableVideoAutoRotation(boolean autoRotationEnabled) {
        mCaptureRenderProxy.enableVideoRotationAdaptation(autoRotationEnabled);
    }

    /**
     * 断开与房间的连线
     * @param userId
     * @return
     */
    public boolean unlinkRoom(String userId) {
        return unlinkRoom(userId, "");
    }

    public boolean unlinkRoom(String userId, String reason) {
        roomLog("unLinkRoom  roomID=" + userId);
        // An empty id returns false. Unlike linkRoom, this is not gated on auth, and a null reason
        // is sent as an empty string.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (reason == null) {
            reason = "";
        }
        if (mRtcContext != null) {
            mRtcContext.unLinkRoom(userId, reason);
        }
        return true;
    }

    /**
     * 连接房间
     * @param userId
     * @return
     */
    public boolean linkRoom(String userId) {
        return linkRoom(userId, "");
    }

    public boolean linkRoom(String userId, String reason) {
        roomLog("linkRoom  roomID=" + userId);
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        // Linking needs auth and unlinking does not. Both return true whenever the id is
        // non-empty, even without a bridge.
        if (needAuth()) {
            return false;
        }
        if (reason == null) {
            reason = "";
        }
        if (mRtcContext != null) {
            mRtcContext.linkRoom(userId, reason);
        }
        return true;
    }

    public boolean isSpeakerphoneOn(){
        // Reads the device audio state through LVAudioManager, not through the bridge.
        return LVAudioManager.getInstance(mAppContext).isSpeakerphoneOn();
    }

    /**
     * 返回音效播放时间
     */
    public long getAudioMixingCurrentPosition() {
        // Like all mixing methods, this goes straight to mAudioDecoder, which exists only after
        // the first auth.
        return mAudioDecoder.getAudioMixingCurrentPosition();
    }

    /**
     * 返回音效总时间
     */
    public long getAudioMixingTotalLength() {
        return mAudioDecoder.getAudioMixingTotalLength();
    }

    /**
     * 返回当前音效音量
     */
    public int getAudioMixingVolume() {
        return mAudioDecoder.getAudioMixingVolume();
    }

    /**
     * 开始播放音频文件
     * 该接口会让特定音频混音到当前上下麦通道
     * @param filePath 音频文件路径
     * @param mixingMode 音频设置枚举，
     * @param playCount
     */
    @Override
    public int startAudioMixing(String filePath, LVConstants.LVAudioMixingMode mixingMode, int playCount) {
        return mAudioDecoder.startAudioMixing(filePath, mixingMode, playCount);
    }
    /**
     * 开始播放音频文件
     * 该接口会让特定音频混音到当前上下麦通道
     * @param musicUri 音频文件uri
     * @param mixingMode 音频设置枚举，
     * @param playCount
     */
    @Override
    public int startAudioMixing(Uri musicUri, LVConstants.LVAudioMixingMode mixingMode, int playCount) {
        return mAudioDecoder.startAudioMixing(musicUri, mixingMode, playCount);
    }

    /**
     * 开始播放音频文件
     * 该接口会让特定音频混音到当前上下麦通道
     * @param filePath 音频文件路径
     * @param isLocalReplace true对应REPLACE_MIC; false对应SEND_AND_PLAYOUT; 此接口已废弃，请使用以上接口
     * @param playCount
     */
    @Deprecated
    public int startAudioMixing(String filePath, boolean isLocalReplace, int playCount) {
        // true maps to REPLACE_MIC and false to SEND_AND_PLAYOUT.
        LVConstants.LVAudioMixingMode mixingMode = isLocalReplace ? LVConstants.LVAudioMixingMode.REPLACE_MIC : LVConstants.LVAudioMixingMode.SEND_AND_PLAYOUT;
        return mAudioDecoder.startAudioMixing(filePath, mixingMode, playCount);
    }

    /**
     * 开始播放音频文件
     * 该接口会让特定音频混音到当前上下麦通道
     * @param musicUri 音频文件uri
     * @param isLocalReplace true对应REPLACE_MIC; false对应SEND_AND_PLAYOUT; 此接口已废弃，请使用以上接口
     * @param playCount
     */
    @Deprecated
    public int startAudioMixing(Uri musicUri, boolean isLocalReplace, int playCount) {
        // Same boolean mapping as the path overload, for a content URI.
        LVConstants.LVAudioMixingMode mixingMode = isLocalReplace ? LVConstants.LVAudioMixingMode.REPLACE_MIC : LVConstants.LVAudioMixingMode.SEND_AND_PLAYOUT;
        return mAudioDecoder.startAudioMixing(musicUri, mixingMode, playCount);
    }

    /**
     * 停止播放伴奏
     */
    @Override
    public int stopAudioMixing() {
        return mAudioDecoder.stopAudioMixing();
    }

    /**
     * 暂停播放音效文件。
     */
    @Override
    public int pauseAudioMixing() {
        return mAudioDecoder.pauseAudioMixing();
    }

    /**
     * 恢复播放音效文件
     */
    @Override
    public int resumeAudioMixing() {
        return mAudioDecoder.resumeAudioMixing();
    }

    /**
     * 调节音效播放音量
     *  @param volume 音量
     */
    @Override
    public int adjustAudioMixingVolume(int volume) {
        return mAudioDecoder.adjustAudioMixingVolume(volume);
    }

    /**
     * 设置混音类型
     * @param mixingMode 音频设置枚举，
     */
    @Override
    public void setAudioMixingMode(LVConstants.LVAudioMixingMode mixingMode) {
        mAudioDecoder.setAudioMixingMode(mixingMode);
    }

    /**
     * 设置音效播放起始覆盖位置
     * @param intervalMs
     * @return
     */
    @Override
    public int setAudioMixingPosition(int intervalMs) {
        // Seeks to the given offset in milliseconds; the decoder's return code is passed through.
        return mAudioDecoder.setAudioMixingPosition(intervalMs);

    }

    @Override
    public void audioMixerCurrentPlayingTime(int time) {
        // Called by the decoder and passed on directly, not posted to mHandler, so it runs on the
        // decoder's calling thread.
        if (mLiveRoomCallback != null) {
            mLiveRoomCallback.onAudioMixerPlayerProgress(time);
        }
    }

    @Override
    public void audioMixerPlayerDidFinished() {
        // Also delivered directly, without a post to the main thread.
        if (mLiveRoomCallback != null) {
            mLiveRoomCallback.onAudioMixerPlayerFinish();
        }
    }

    /**
     * 注册 蓝牙/有线耳机、电话 监听
     */
    private void registerReceiver() {
        //注册 蓝牙/有线耳机监听
        if (mHeadsetReceiver == null) {
            // Each receiver is registered once. If registration fails, the field is reset to null
            // so the next successful login tries again.
            mHeadsetReceiver = new LVHeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            try {
                mAppContext.registerReceiver(mHeadsetReceiver, filter);
            } catch (Exception ex) {
                Logging.e(TAG, ex.getMessage());
                mHeadsetReceiver = null;
            }
        }

        //注册 电话监听
        if (mPhoneReceiver == null) {
            // Uses the application context, so the receiver is not tied to the caller's activity.
            mPhoneReceiver = new LVTelephoneReceiver(mAppContext, new TelephoneReceiverCallbackImpl());
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            try {
                mAppContext.registerReceiver(mPhoneReceiver, filter);
            } catch (Exception ex) {
                Logging.e(TAG, ex.getMessage());
                mPhoneReceiver = null;
            }
        }
    }

    /**
     * 反注册 蓝牙/有线耳机、电话 监听
     */
    private void unRegisterReceiver() {
        // Only non-null receivers are unregistered and then cleared, so a second call does
        // nothing.
        if (mHeadsetReceiver != null) {
            mAppContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }
        if (mPhoneReceiver != null) {
            mAppContext.unregisterReceiver(mPhoneReceiver);
            mPhoneReceiver = null;
        }
    }

    public void initSDK() {
        // Only starts the hourly IP-info refresh. Auth and the bridge come later through auth.
        requestIpInfo();
    }

    public boolean unInitSDK() {
        // Order matters: receivers are removed first, then pending main-thread work such as the IP
        // refresh and undelivered callbacks is dropped, then the bridge and proxy are released and
        // the singleton cleared. Any exception returns false and leaves the later steps undone.
        try {
            unRegisterReceiver();
            mHandler.removeCallbacksAndMessages(null);
            if (mRtcContext != null) {
                mRtcContext.release();
                mRtcContext = null;
            }
            mCaptureRenderProxy.release();
            g_instance = null;
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 直播音频、视频流音视频输出回调
     */
    private final class LVEventListenerImpl implements LVEventListener {

        //添加了成员
        @Override
        public void onAddMember(LVUser user) {
            // Dereferences user without a null check, then posts onAddRemoter.
            roomLog("onAddMember userId = " + user.userId);
            doOnAddMember(mLiveRoomCallback, user);
        }

        /**
         * 报错回调
         * @param code
         */
        @Override
        public void onError(int code) {
            roomLog("onError, code: " + code);
            // Unlike the doOn helpers, this reads mLiveRoomCallback when the post runs, so a
            // callback replaced in between receives the error.
            mHandler.post(() -> {
                if (mLiveRoomCallback != null) {
                    mLiveRoomCallback.onError(code);
                }
            });
        }

        @Override
        public void onAudioModeChange(int mode) {
            roomLog("onAudioModeChange   call.  mode:" + mode);
            if(mHandler !=null){
                // The device audio mode is changed on the main thread.
                mHandler.post(() -> LVAudioManager.getInstance(mAppContext).changeAudioMode(mode));
            }
        }

        /**
         * Runs on the bridge's calling thread. The capture proxy gets the frame first, then the
         * caller's callback, whose return value goes back to the bridge; it returns 0 when no
         * callback is set.
         */
        @Override
        public long onDisplayFrame(ByteBuffer buffer, int width, int height, int stride, String userId, String streamId) {
            //将从底层获取的texture通知给显示组件
            mCaptureRenderProxy.onDisplayFrame(buffer, width, height, stride, userId, streamId);
            if (mLiveRoomCallback != null) {
                return mLiveRoomCallback.onDrawFrame(buffer, width, height, stride, userId, streamId);
            }
            return 0;
        }

        @Override
        public void onAudioRecordFrame(ByteBuffer byteBuffer, int length, int sampleRate, int channels, int bitsPerSample, LVConstants.AudioRecordType audioType) {
            // Passed on synchronously. The length moves to the last buffer position in the
            // caller's callback arguments.
            if (mLiveRoomCallback != null) {
                mLiveRoomCallback.onAudioMixStream(byteBuffer, sampleRate, channels, bitsPerSample, length, audioType);
            }
        }

        /**
         * 房间重连回调
         */
        @Override
        public void onRoomReconnected() {
            roomLog("onRoomReconnected");
            // Posted to the main thread through doOnRoomReconnected.
            doOnRoomReconnected(mLiveRoomCallback);
        }

        /**
         * 登录房间结果回调
         * @param code
         * @param userList
         */
        @Override
        public void onEnterRoomComplete(int code, ArrayList<LVUser> userList) {
            roomLog("onEnterRoomComplete  result=" + code + ", uids=" + (userList != null ? userList.toString() : "null"));
            // Any non-zero native code becomes 2002. For example, native 5 reaches the caller as
            // 2002, and 0 stays 0.
            if (code == 0) {
                code = 0;
            } else {
                code = 2002;
            }
            doOnEnterRoomResult(mLoginCallback, code, userList);
            // On success, each existing user is also reported one by one through onAddRemoter,
            // after the login result has been posted.
            if (mLiveRoomCallback != null && code == 0 && userList != null) {
                for (int i = 0; i < userList.size(); i++) {
                    doOnAddMember(mLiveRoomCallback, userList.get(i));
                }
            }
        }


        /**
         * 登出房间回调
         */
        @Override
        public void onExitRoomComplete() {
            roomLog("onExitRoomComplete");
            // Uses the callback stored by logoutRoom, which already received 0 synchronously.
            doOnExitRoomComplete(mLogoutRoomCallback);
        }

        /**
         * 播放状态更新
         */
        @Override
        public void onPlayStateUpdate(String streamId, String userId, int state) {
            roomLog("onPlayStateUpdate   userId=" + userId + ",  code=" + state);
            // The caller receives the state code and user id; the stream id stays here.
            doOnPlayStateUpdate(mLiveRoomCallback, streamId, userId, state);
        }

        /**
         * 推流状态更新
         */
        @Override
        public void onPublishStateUpdate(String streamId, int errorCode) {
            roomLog("onPublishStateUpdate   userId=" + streamId + ",  code=" + errorCode);
            // Only the error code reaches the caller's onPublishStateUpdate.
            doOnPublishStateUpdate(mLiveRoomCallback, streamId, errorCode);
        }


        /**
         * 其他成员离开房间
         * @param userId
         */
        @Override
        public void onRemoveMember(String userId) {
            roomLog("onRemoveMember  userId=" + userId);
            // Posted to the main thread as onDeleteRemoter.
            doOnRemoveMember(mLiveRoomCallback, userId);
        }

        @Override
        public void onKickOff(int code, String reason) {
            roomLog("onKickOff reason=" + code + ", roomId=" + reason);
            // Posted to the main thread; code and reason are passed through unchanged.
            doOnKickOff(mLiveRoomCallback,code, reason);
        }

        @Override
        public void onRoomDisconnect(int code) {
            roomLog("onRoomDisconnect  result=" + code);
            //将底层断开原因转换为对外错误码
            switch (code) {
                case 1:
                    code = 3001;
                    break;
                case 2:
                    code = 3000;
                    break;
                default:
                    code = 10000;
                    break;
            }
            doOnRoomDisconnect(mLiveRoomCallback, code);
        }

        @Override
        public void onPublishQualityUpdate(LVVideoStatistic statistic) {
            // Quality statistics are passed on synchronously on the bridge's thread.
            if (mLiveRoomCallback != null) {
                mLiveRoomCallback.onPublishQualityUpdate(statistic);
            }
        }

        @Override
        public void onPlayQualityUpdate(LVVideoStatistic statistic, String userId) {
            if (mLiveRoomCallback != null) {
                mLiveRoomCallback.onPlayQualityUpdate(statistic, userId);
            }
        }

        @Override
        public void onAudioVolume(ArrayList<LVAudioVolume> audioVolumeArray) {
            // A null array is dropped instead of being passed on.
            if (mLiveRoomCallback != null && audioVolumeArray != null) {
                mLiveRoomCallback.onAudioVolumeUpdate(audioVolumeArray);
            }
        }

    }

    //===================调用方通过接口回调参数===================================


    public final LVResultCallback1<Boolean> mStreamMixCallback = new LVResultCallback1<Boolean>() {
        // One shared instance for every mixStream call; each result is posted as onMixComplete
        // through doOnMixerResult.
        @Override
        public void onResult(Boolean success) {
            roomLog("onMixerResult   success=" + success);
            doOnMixerResult(mLiveRoomCallback, success);
        }
    };

    /**
     * 通话状态变化 回调处理
     */
    private final class TelephoneReceiverCallbackImpl implements LVTelephoneReceiver.TelephoneReceiverCallback {
        @Override
        public void onPhoneStateChange(int state) {
            // Ringing and an active call both force output mute. Idle sends mIsOutPutMute back, so
            // a microphone the user turned off stays off after the call. Each case does nothing
            // when there is no bridge.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {//电话处于闲置状态
                    roomLog("没有电话操作");
                    if (mRtcContext == null) return;
                    mRtcContext.setOutPutMute(mIsOutPutMute);
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING: {//电话铃响起。
                    roomLog("电话铃响起");
                    if (mRtcContext == null) return;
                    mRtcContext.setOutPutMute(true);
                }
                break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {//正在接/打电话
                    roomLog("正在接/打电话");
                    if (mRtcContext == null) return;
                    mRtcContext.setOutPutMute(true);
                }
                break;
                default:
                    break;
            }
        }
    }
}
