/*
 * Connects the app to a native real-time audio and video engine in both directions. The static
 * initializer loads the "linkv" library and calls NCMRtcInit only if loading worked. Each instance
 * then registers itself with native code through a WeakReference in its constructor. Public
 * methods are thin wrappers over private native calls. Native code calls back through the static
 * *Native methods, which resolve the bridge with getJNIBridgeObj and pass events to mEventListener
 * or mMixerCallback. An event is dropped quietly if the bridge was collected or no listener is
 * set. The shared state is avConfig, which both capture paths read for the encode size, and
 * handler/yuvConverter. The texture path builds those two on the capture thread, and stop and
 * stopPublishing clear them. The usual order is: construct, setListener and setAVConfig,
 * enterRoom, publish or play, stop, then release.
 */
package com.lanvitor.rtc.internal.jnibridge;

import android.content.Context;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.src.HardwareVideoEncoder;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.RendererCommon;
import com.lanvitor.rtc.internal.src.TextureBufferImpl;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.src.YuvConverter;
import com.lanvitor.rtc.internal.utils.CpuMonitor;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class LVJNIBridge {

    /**
     * Stored by mixStream and called by onMixerResultMethodNative. Only one is held at a time, so
     * a second mixStream replaces the callback of the first.
     */
    public LVResultCallback1<Boolean> mMixerCallback = null;

    public static  final String TAG = "LVJNIBridge";

    public Context mContext;

    /**
     * Written once by the static initializer. If it is false, calling any native method of this
     * class throws UnsatisfiedLinkError, so callers check initSDK first.
     */
    public static volatile boolean mLoadSuccess;

    static {
        try {
            // An UnsatisfiedLinkError from the load is caught here. Class loading still succeeds,
            // and the failure shows up later through mLoadSuccess.
            System.loadLibrary("linkv");
            mLoadSuccess = true;
        }catch (UnsatisfiedLinkError t){
            mLoadSuccess= false;
        }

        if (mLoadSuccess) {
            // Runs only after a successful load, because a native call with no library bound would
            // throw inside the static initializer and break class initialization.
            NCMRtcInit();
        }
    }

    /**
     * Created together with handler on the capture thread and handed to every TextureBufferImpl,
     * so texture frames can be converted to YUV on that thread.
     */
    public YuvConverter yuvConverter;

    /**
     * Bound to the Looper of the texture capture thread. Reads and writes happen under
     * synchronized(this) in OnTextureFrameCaptured, stop and stopPublishing. A non-null value
     * means the encoder's EGL context was taken from that thread.
     */
    public Handler handler;

    /**
     * CPU 检测分析服务
     */
    public CpuMonitor cpuMonitor;

    //网络监听
    private  void registerNetworkReceiver() {
        // Called only from enterRoom after native entry succeeds, and undone by stop. It forwards
        // connectivity changes and network type changes to the engine through the receiver's
        // singleton.
        LVNetworkTypeChangeReceiver.getInstance().register(mContext, new LVNetworkTypeChangeReceiver.OnNetworkTypeChangeCallback() {
            @Override
            public void onNetworkStateUpdate(boolean connected) {
                Logging.d(TAG, "onNetworkStateUpdate  connected: " + connected);
                NCMRtcSetNetStateUpdate(connected);
            }

            @Override
            public void onNetworkTypeChanged() {
                Logging.d(TAG, "onNetworkTypeChanged.");
                NCMNetTypeChanged();
            }
        });
    }

    /**
     * 事件回调监听
     */
    public LVEventListener mEventListener;
    /**
     * 存储JNI内部对象，Native层反射需要使用这个成员变量
     */
    public long mNativeContext;
    /**
     *  音视频参数设置对象
     */
    public LVAVConfig avConfig;


    ///////////////////////////////////////////////////////////////////////////
    // load so && native 动态注册 && Native 回调 java 接口
    ///////////////////////////////////////////////////////////////////////////
    public static native void NCMSetDebugServerIp(String ip);
    /**
     * Static natives need no instance. Instance natives act on the engine state that NCMRtcSetup
     * tied to this object, so they belong after construction.
     */
    public static native void NCMRtcInit();
    public static native void NCMRtcUseInternationalEnv(boolean useInternationalEnv);
    public static native void NCMRtcUseTestEnv(boolean useTestEnv);
    private native void NCMRtcFinalize();
    private native int NCMRtcAuth(String appId, String appKey, String lvExtraInfo);
    /**
     * The two timeouts come from the params' second-based getters. enterRoom treats a return value
     * of 0 as success.
     */
    private native int NCMRtcEnterRoom(String userId,
                                       boolean isAuthor,
                                       String roomId,
                                       boolean isAudioOnly,
                                       int encoderFlag,
                                       int decoderFlag,
                                       int enterRoomTimeout,
                                       int joinStreamTimeout,
                                       Object extraAudioConfig);

    private native int NCMRtcExitRoom();
    /**
     * The WeakReference passed here is what native code hands back as weakObject in every static
     * callback below.
     */
    private native void NCMRtcSetup(Object weakRefObject, Object context);
    private native void NCMAuthCostMs(int costMs);
    private native void NCMRtcStartPublishing();
    private native void NCMRtcStopPublishing();
    private native void NCMRtcSetNetStateUpdate(boolean isConnectionActive);
    private native void NCMNetTypeChanged();
    private native int NCMRtcGetSoundLevelByUserId(String userId);
    private native void NCMRtcSetAudioOutPutMute(boolean mute);
    private native void NCMRtcSetAudioVolumeCallback(boolean enable, int periodMs);
    private native void NCMRtcSetAudioRecordEnable(int codes);
    private native void NCMRtcSetPublishQualityMonitorCycle(int cycle);
    private native void NCMRtcSetPlayQualityMonitorCycle(int cycle);
    private native void NCMRtcSetAVConfig(Object avConfig);

    /**
     * Takes both the source size and the encode size, so scaling is left to the engine. The
     * texture path below crops in Java first.
     */
    private native int NCMRtcOnI420FrameCaptured(int rotation, long timeStampUs, int width, int height, int encodeWidth, int encodeHeight, ByteBuffer bufferFrame, String framer_info);
    private native int NCMRtcOnTextureFrameCaptured(int textureId, long timeStampUs, Object textureBuffer, String frame_info);


    private native void NCMRtcLinkRoom(String linkRoomId, String linkRoomStreamId);
    public static native int NCMRtcGetSDKVersion();
    public static native String NCMRtcGetVersionName();
    public static native String NCMRtcGetBuildVersion();
    public static native String NCMLogUploadUrl();

    private native void NCMRtcSetIpInfo(String ipInfo);

    private native void NCMRtcUnLinkRoom(String linkRoomId, String linkRoomStreamId);

    private native void NCMRtcStartPlayingStream(String streamID);
    private native void NCMRtcStopPlayingStream(String streamID);
    private native void NCMSetPlayVolume(String streamID, int volume);

    private native int NCMRtcPushExternalAudioBuffer(byte[]  buffer);

    private native int NCMRtcInitAudioMixingCache(Object displayFrameCallbackHelper, int cacheSize, int sampleRate, int channelCount);

    private native void NCMRtcCacheAudioMixingData(ByteBuffer audioData, int size);

    private native void NCMRtcStopAudioMixing();
    private native void NCMRtcSetAudioMixingMode(int mode);

    private native void NCMRtcMixStream(Object mixConfig);
    private native void NCMStopMixStream();

    private native void NCMRtcSetCMRtcLogLevel(int logLevel, String logPath);
    public native void NCMSetAecMode(int mode);
    public native void NCMSetNsMode(int mode);
    public native void NCMSetAudioModel(int model);


    ///////////////////////////////////////////////////////////////////////////
    //  Kotlin | java 3方回调外部调用接口
    ///////////////////////////////////////////////////////////////////////////

    public static long onFrameFromNative(Object weakObject, ByteBuffer buf, int w, int h, int stride, String streamId, String frame_info) {
        // Returns the listener's value unchanged, or 0 when the bridge has been collected or no
        // listener is set.
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return 0;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return 0;
        }

        return listener.onDisplayFrame(buf, w, h, stride, streamId, frame_info);
    }

    public static void onAudioDataMethodFromNative(Object weakObject,
                                            String streamId, String userId, ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames) {
    }

    public static void onRoomDisconnectNative(Object weakObject, int errorCode) {
        // Every callback resolves the bridge from the weak reference first, so events from a
        // released or collected bridge are ignored.
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onRoomDisconnect(errorCode);
    }

    public static void onKickOutNative(Object weakObject, int reason, String roomId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onKickOff(reason, roomId);
    }

    public static void onErrorNative(Object weakObject, int errorCode) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onError(errorCode);
    }

    public static void onAudioVolumeNative(Object weakObject, Object audioVolumeList) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        // Anything that is not an ArrayList, or is empty, is dropped, so the listener never
        // receives an empty volume list.
        if (!(audioVolumeList instanceof ArrayList)){
            return;
        }
        ArrayList list = (ArrayList)audioVolumeList;
        if (list.size() <= 0){
            return;
        }
        listener.onAudioVolume(list);
    }

    public static void onEnterRoomCompleteNative(Object weakObject, int errorCode, Object userListObject) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        // Defaults to an empty list, so the listener never gets null even when native passes null
        // or another type. The cast below is unchecked.
        ArrayList<LVUser> userList = new ArrayList<>();
        if (userListObject instanceof ArrayList) {
            userList = (ArrayList<LVUser>)userListObject;
        }

        listener.onEnterRoomComplete(errorCode, userList);
    }

    public static void onExitRoomCompleteNative(Object weakObject) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onExitRoomComplete();
    }

    public static void onPublishStateUpdateNative(Object weakObject, String streamID, int state) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onPublishStateUpdate(streamID, state);
    }

    public static void onPlayStateUpdateNative(Object weakObject, String streamID, String audio_stream_info, int state) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onPlayStateUpdate(streamID, audio_stream_info, state);
    }

    public static void onAudioRecordMixStreamNative(Object weakObject, ByteBuffer mixData, int length, int bitesPerSample,int sampleRate, int numberChannel, int type) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        // The argument order changes here: native passes bitsPerSample before sampleRate, and the
        // listener receives sampleRate, channels, then bits. The int type is mapped to an enum
        // with AudioRecordType.from.
        listener.onAudioRecordFrame(mixData, length, sampleRate, numberChannel, bitesPerSample,
                LVConstants.AudioRecordType.from(type));
    }

    public static void onAudioModeChangeNative(Object weakObject, int audioMode) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onAudioModeChange(audioMode);
    }

    public static void onMixerResultMethodNative(Object weakObject, boolean success) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }
        // Mixer results go to the callback stored by mixStream, not to mEventListener.
        LVResultCallback1<Boolean> listener = jniBridge.mMixerCallback;
        if (null == listener){
            return;
        }
        listener.onResult(success);
    }

    public static String getLogUploadUrl() {
        return NCMLogUploadUrl();
    }

    public static void onAddRemoterMethodNative(Object weakObject, Object allUsers) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }

        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        // The users are delivered one at a time through onAddMember, in list order. An empty list
        // produces no calls.
        if (!(allUsers instanceof ArrayList)){
            return;
        }

        ArrayList<LVUser> list = (ArrayList<LVUser>)allUsers;
        for (int i = 0; i < list.size(); i++){
            listener.onAddMember(list.get(i));
        }
    }

    public static void onRemoveRemoterMethodNative(Object weakObject, String userId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }

        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }
        listener.onRemoveMember(userId);
    }

    public static void onPublishQualityUpdateNative(Object weakObject, Object statisticObject) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }

        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        // The instanceof check also drops null, so the listener always gets a real
        // LVVideoStatistic.
        if (!(statisticObject instanceof LVVideoStatistic)){
            return;
        }
        LVVideoStatistic statistic = (LVVideoStatistic)statisticObject;
        listener.onPublishQualityUpdate(statistic);
    }


    public static void onRoomReconnectedNative(Object weakObject) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }

        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        listener.onRoomReconnected();
    }

    public static void onPlayQualityUpdateNative(Object weakObject, Object statisticObject, String streamId) {
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge){
            return;
        }

        LVEventListener listener = jniBridge.mEventListener;
        if (null == listener){
            return;
        }

        if (!(statisticObject instanceof LVVideoStatistic)){
            return;
        }
        LVVideoStatistic statistic = (LVVideoStatistic)statisticObject;
        listener.onPlayQualityUpdate(statistic, streamId);
    }

    @Deprecated
    public static long onDisplayFrameMethodFromNative(Object weakObject, VideoFrame videFrame,
                                                String streamId,
                                                String frame_info) {
        // Only the listener is checked for null. The frame arrives from native and is consumed and
        // released here.
        LVJNIBridge jniBridge = getJNIBridgeObj(weakObject);
        if (null == jniBridge || null == jniBridge.mEventListener){
            return  0;
        }
        VideoFrame.Buffer frameBuffer = videFrame.getBuffer();
        VideoFrame.I420Buffer i420Buffer = frameBuffer.toI420();
        // The three planes are packed back to back in Y, U, V order. For a 640x480 frame whose
        // plane capacities match their sizes, that is 307200 + 76800 + 76800 = 460800 bytes.
        int capacity = i420Buffer.getDataY().capacity()
                + i420Buffer.getDataU().capacity()
                + i420Buffer.getDataV().capacity();
        ByteBuffer allocate = ByteBuffer.allocateDirect(capacity);
        // Each put moves the buffer's position forward, so the rewind that follows sets it back to
        // 0 and the listener reads from the first Y byte.
        ByteBuffer buffer = allocate.put(i420Buffer.getDataY())
                .put(i420Buffer.getDataU())
                .put(i420Buffer.getDataV());
        ((Buffer) buffer).rewind();
        // toI420 may return the frame's own buffer, which the frame's release covers.
        if (i420Buffer != frameBuffer) {
            i420Buffer.release();
        }
        videFrame.release();
        // A null frame_info becomes an empty string, so the listener never sees null here.
        if (frame_info == null){
            frame_info = "";
        }
        return jniBridge.mEventListener.onDisplayFrame(allocate, i420Buffer.getWidth(), i420Buffer.getHeight(), i420Buffer.getStrideY(),
                streamId,
                frame_info);
    }

    ///////////////////////////////////////////////////////////////////////////
    //  内部实现
    ///////////////////////////////////////////////////////////////////////////
    public static LVJNIBridge getJNIBridgeObj(Object weakObject) {
        // Returns null if the object is not a WeakReference, if the reference was cleared, or if
        // it points to something other than a bridge.
        if (weakObject instanceof WeakReference<?>) {
            WeakReference<?> weakBridge = (WeakReference<?>)weakObject;
            if (weakBridge.get() instanceof LVJNIBridge) {
                return (LVJNIBridge) weakBridge.get();
            }
        }
        return null;
    }


    ///////////////////////////////////////////////////////////////////////////
    //  初始化sdk库
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 设置一组构造函数的变量
     */
    public LVJNIBridge(Context context, int logLevel, String logFolderPath) {
        Log.i(TAG, "LVJNIBridge constructor, logLevel: " + logLevel + ", logDir: " + logFolderPath);
        mContext = context;

        // File logging is set up only when a folder is given and the level passes isRightLevel. A
        // valid level without a matching case maps to LS_WARNING, while native receives the raw
        // int.
        if (!TextUtils.isEmpty(logFolderPath) && LVConstants.LogLevel.isRightLevel(logLevel)){
            Logging.Severity level;
            switch (logLevel) {
                case LVConstants.LogLevel.LS_VERBOSE:
                    level = Logging.Severity.LS_VERBOSE;
                    break;
                case LVConstants.LogLevel.LS_INFO:
                    level = Logging.Severity.LS_INFO;
                    break;
                case LVConstants.LogLevel.LS_ERROR:
                    level = Logging.Severity.LS_ERROR;
                    break;
                case LVConstants.LogLevel.LS_NONE:
                    level = Logging.Severity.LS_NONE;
                    break;
                default:
                    level = Logging.Severity.LS_WARNING;
            }

            Log.i(TAG, "LVJNIBridge constructor, enableLogToDebugOutput logLevel: " + level);
            Logging.enableLogToDebugOutput(level);
            NCMRtcSetCMRtcLogLevel(logLevel, logFolderPath);
        }

        // Native code keeps only a weak reference, so holding it does not keep this bridge alive.
        NCMRtcSetup(new WeakReference<LVJNIBridge>(this), context);

        // cpuMonitor stays null when monitoring is unsupported. release checks the same condition
        // before touching it.
        if (CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(context);
        }
    }

    /**
     * 判断SDK是否正常加载
     * @return
     */
    public boolean initSDK() {
        // Only reports whether the library loaded. It does not start the engine.
        return mLoadSuccess;
    }
    ///////////////////////////////////////////////////////////////////////////
    //  SDK 用户认证等接口
    ///////////////////////////////////////////////////////////////////////////

    public static void setDebugServerIp(String debugServerIp) {
        NCMSetDebugServerIp(debugServerIp);
    }

    public static void setUseInternationalEnv(boolean isUseInternationalEnv) {
        NCMRtcUseInternationalEnv(isUseInternationalEnv);
    }

    public static void setUseTestEnv(boolean isUseTestEnv) {
        NCMRtcUseTestEnv(isUseTestEnv);
    }

    public static int getVersionNumber(){
        return NCMRtcGetSDKVersion();
    }

    public synchronized void auth(String appId, String appKey, final JSONObject lvExtraInfo, LVResultCallback1<Integer> resultCallback1) {
        // The latch is counted down as the worker's first step, so auth returns once the thread
        // has started, not after NCMRtcAuth finishes. The result code arrives later on that worker
        // thread through the callback. Because the method is synchronized, concurrent callers wait
        // in turn only for that start-up.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(() -> {
            latch.countDown();
            String lvExtraInfoJson;

            // A null extra-info object is sent to native as an empty string rather than null.
            if (lvExtraInfo != null) {
                lvExtraInfoJson = lvExtraInfo.toString();
            } else {
                lvExtraInfoJson = "";
            }

            int retCode = NCMRtcAuth(appId, appKey, lvExtraInfoJson);
            Log.i(TAG, "auth result: " + retCode);
            if (resultCallback1 != null) {
                resultCallback1.onResult(retCode);
            }
        }).start();
        try {
            latch.await();
        } catch (InterruptedException e) {
        }
    }

    public void reportAuthCostTime(int costTimeMs) {
        NCMAuthCostMs(costTimeMs);
    }

    public static String getVersionName() {
        return  NCMRtcGetVersionName();
    }

    public static String getBuildVersion() {
        return  NCMRtcGetBuildVersion();
    }

    /**
     * Set the listener for  event
     * @param listener the listener
     */
    public void setListener(final LVEventListener listener) {
        this.mEventListener = listener;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  推流 拉流相关接口
    ///////////////////////////////////////////////////////////////////////////

    /**
     * enter  a livestream
     * @param enterRoomParams  enter params
     */
    public boolean enterRoom(LVEnterRoomParams enterRoomParams) {

        // A null params object returns false without reaching native code.
        if (null == enterRoomParams) {
            return false ;
        }
        int ret = NCMRtcEnterRoom(
                enterRoomParams.getUserId(),
                enterRoomParams.isHost(),
                enterRoomParams.getRoomId(),
                enterRoomParams.isAudioOnly(),
                enterRoomParams.getEncoderFlag(),
                enterRoomParams.getDecoderFlag(),
                enterRoomParams.getSignalTimeoutSec(),
                enterRoomParams.getMediaTimeoutSec(),
                enterRoomParams.getExternalAudioConfig());
        // The network receiver is registered only after a successful entry, which pairs it with
        // the unregister call in stop.
        if (ret == 0) {
            registerNetworkReceiver();
            return true ;
        }
        return false;
    }

    /**
     * 获取指定用户的音量
     * @return  sound level
     */
    public int getSoundLevelByUserId(String userId) {
        return NCMRtcGetSoundLevelByUserId(userId);
    }

    /**
     * stop live
     */
    public boolean stop() {
        // The network receiver is unregistered before leaving the room. Clearing handler under the
        // lock makes the next texture frame rebuild the handler, the converter and the encoder EGL
        // context. The method returns true only when native returns 0.
        LVNetworkTypeChangeReceiver.getInstance().unregister();
        int ret = NCMRtcExitRoom();
        synchronized (this) {
            if (handler != null) {
                handler = null;
                HardwareVideoEncoder.setEGLContext(null);
            }
        }
        if (ret == 0) {
            return true;
        }
        return false;
    }

    /**
     * 释放SDK资源
     */
    public void release() {
        // Clearing mContext makes a later setSpeakerphoneOn do nothing. cpuMonitor is reset under
        // the same isSupported condition that created it.
        mContext = null;
        NCMRtcFinalize();
        if (CpuMonitor.isSupported()) {
            cpuMonitor.reset();
        }
    }


    /**
     *
     * start publishing a stream
     */
    public void startPublishing() {
        NCMRtcStartPublishing();
    }

    /**
     * stop publishing a stream
     */
    public void stopPublishing() {
        // Tears down the texture capture state before publishing stops natively, so a later
        // publish starts from a fresh handler and EGL context.
        synchronized (this) {
            if (handler != null) {
                handler = null;
                HardwareVideoEncoder.setEGLContext(null);
            }
        }
        NCMRtcStopPublishing();
    }

    public void startPlayingStream(String streamID) {
        NCMRtcStartPlayingStream(streamID);
    }

    public void stopPlayingStream(String streamID) {
        NCMRtcStopPlayingStream(streamID);
    }

    /**
     * 断开与主播的连麦
     * @param linkedRoomId          连麦房间的room Id
     * @param linkedRoomStreamId    连麦房间的流 Id
     */
    public void unLinkRoom(String linkedRoomId, String linkedRoomStreamId) {
        NCMRtcUnLinkRoom(linkedRoomId, linkedRoomStreamId);
    }

    /**
     * 设置声音是否开启
     * @param isMute 是否静音
     */
    public void setOutPutMute(boolean isMute) {
        NCMRtcSetAudioOutPutMute(isMute);
    }

    /**
     * 设置是否使用扬声器播放
     * @param on    true：扬声器  false：话筒
     */
    public void setSpeakerphoneOn(boolean on) {
        // A local copy is taken so that the null check and the use read the same value if release
        // clears mContext at the same time.
        Context context = mContext;
        if (context != null) {
            LVAudioManager.getInstance(context).setSpeakerphoneOn(on);
        }
    }

    /**
     * 设置回调音量的间隔周期
     * @param enableLocalVoice      是否支持上麦端音量回调
     * @param intervalInMS          音量回调间隔
     */
    public void setAudioVolumeCallback(boolean enableLocalVoice, int intervalInMS) {
        NCMRtcSetAudioVolumeCallback(enableLocalVoice, intervalInMS);
    }

    public void setPlayVolume(String streamID, int playoutVolume) {
        NCMSetPlayVolume(streamID, playoutVolume);
    }

    public int pushExternalAudioBuffer(byte[] inAudioData) {
        return NCMRtcPushExternalAudioBuffer(inAudioData);
    }

    /**
     *
     * 缓存处理
     * @return
     */
    public int initAudioMixingCache(Object displayFrameCallbackHelper, int cacheSize, int samplesPerSec, int channelCount) {
        Log.i(TAG, "initAudioMixingCache: " + Thread.currentThread().getId());
        return NCMRtcInitAudioMixingCache(displayFrameCallbackHelper, cacheSize, samplesPerSec, channelCount);
    }

    public void cacheAudioMixingData(ByteBuffer nativeBuffer, int size) {
        NCMRtcCacheAudioMixingData(nativeBuffer, size);
    }

    /**
     * 停止音频音效
     */
    public void stopAudioMixing() {
        NCMRtcStopAudioMixing();
    }

    /**
     * 设置音频混音模式
     * @param mode  0：纯音乐  1:人声音乐混合
     */
    public void setAudioMixingMode(int mode) {
        NCMRtcSetAudioMixingMode(mode);
    }

    public void mixStream(LVMixStreamConfig mixConfig, LVResultCallback1<Boolean> callBack) {
        // The callback is stored before the native call, so a result that arrives during or just
        // after the call finds it.
        mMixerCallback = callBack;
        NCMRtcMixStream(mixConfig);
    }

    public void stopMixStream() {
        NCMStopMixStream();
    }

    public void linkRoom(String linkRoomId, String linkRoomStreamId) {
        NCMRtcLinkRoom(linkRoomId, linkRoomStreamId);
    }

    /**
     * 设置音频3A设置
     * @param mode 0：默认设置，由sdk内部决定是否开启或关闭
     *             1：禁止sdk内部对指定音频处理
     *             2：由sdk内部对指定音频处理
     */
    public void setAecMode(LVConstants.Audio3AMode mode) {
        // The enum's ordinal is sent, so the declaration order of Audio3AMode must match the
        // native values 0, 1 and 2 described above.
        NCMSetAecMode(mode.ordinal());
    }
    public void setNsMode(LVConstants.Audio3AMode mode) {
        NCMSetNsMode(mode.ordinal());
    }

    /**
     * 设置音频处理模式
     * @param model 0: 默认模式：
     *                  4通道， 频率为16k, 软件AEC；
     *
     *              1：把声音loop一份给远端，aec 硬编和硬解          20+bitrate
     *
     *              2：aec软编，硬解               20+opus
     *
     *              3：aec软编 软解，通道分离       20+opus+分离，发送4+1
     *
     *              4：aec硬 单通道               30bitrate
     */
    public void setAudioModel(int model){
        NCMSetAudioModel(model);
    }

    /**
     * set ip info
     */
    public void setIpInfo(JSONObject ipInfo){
        // ipInfo must not be null.
        NCMRtcSetIpInfo(ipInfo.toString());
    }

    /**
     * 按目标宽高比居中裁剪并缩放到目标尺寸, 尺寸已一致(含宽高互换)时直接返回原buffer,
     * 否则释放原buffer并返回新buffer
     */
    public static VideoFrame.Buffer cropAndScale(int scaleWidth, int scaleHeight, VideoFrame.Buffer buffer) {
        // Sizes that are equal, or equal with width and height swapped, return the same buffer
        // untouched. For example, 720x1280 against a 1280x720 target is returned as is.
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if ((width == scaleWidth && height == scaleHeight) || (width == scaleHeight && height == scaleWidth)) {
            return buffer;
        }
        float srcRatio = (float) width / height;
        float dstRatio = (float) scaleWidth / scaleHeight;
        VideoFrame.Buffer scaled;
        // A wider source is cropped at the sides. For 1280x720 to 640x640, cropWidth = 720 / 640 *
        // 640 = 720 and the x offset is (1280 - 720) / 2 = 280, so the centre 720x720 region is
        // scaled to 640x640.
        if (srcRatio > dstRatio) {
            int cropWidth = (int) ((float) height / scaleHeight * scaleWidth);
            scaled = buffer.cropAndScale((width - cropWidth) / 2, 0, cropWidth, height, scaleWidth, scaleHeight);
        } else {
            int cropY = 0;
            int cropHeight = height;
            // A narrower source is cropped at the top and bottom. For 720x1280 to 640x360,
            // cropHeight = 720 / 640 * 360 = 405 and cropY = (1280 - 405) / 2 = 437. When the
            // ratios are equal, the whole frame is scaled with no crop.
            if (srcRatio < dstRatio) {
                cropHeight = (int) ((float) width / scaleWidth * scaleHeight);
                cropY = (height - cropHeight) / 2;
            }
            scaled = buffer.cropAndScale(0, cropY, width, cropHeight, scaleWidth, scaleHeight);
        }
        // The input is released only after the scaled buffer exists. From then on the caller owns
        // the returned buffer.
        buffer.release();
        return scaled;
    }

    /**
     * texturebuffer 捕获采集到的视频帧处理
     * @param width         视频宽度, 需要与avconfig中设置的一致
     * @param height        视频高度, 需要与avconfig中设置的一致
     * @param textureId     纹理ID
     * @param transformMatrix 纹理变处理, 纹理正确显示的处理
     * @param timeStampNs   视频帧的时间戳
     * @param extraInfo     额外信息, 自定与json格式的字符串
     * @return              返回值不为0表示捕获视频帧出现问题
     */
    public int OnTextureFrameCaptured(int width, int height, int textureId,
                                      float[] transformMatrix,
                                      long timeStampNs, String extraInfo) {

        // 当第一帧采集数据到来时才创建handler, 并非在推流开始的时候
        synchronized(this) {
            // new Handler() binds to the Looper of the calling thread, so the capture thread must
            // have one, or the constructor throws. EGL14 exists from API 17 on. The encoder is
            // given the GL context that is current on this thread.
            // A restarted capture draws on a new thread, so all three are made again there.
            if (handler == null || handler.getLooper().getThread() != Thread.currentThread()) {
                Log.i(TAG, "OnTextureFrameCaptured, create handler in capture thread.");
                handler = new Handler();
                yuvConverter = new YuvConverter();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    HardwareVideoEncoder.setEGLContext(EGL14.eglGetCurrentContext());
                }
            }
        }

        if (handler == null) {
            return 0;
        }

        // A local copy is taken so one frame uses a single config even if setAVConfig runs at the
        // same time. Without a config the frame is dropped and 0 is returned, which is not an
        // error code.
        LVAVConfig config = avConfig;
        if (config == null) {
            Log.i(TAG, "OnTextureFrameCaptured, avConfig is null.");
            return 0;
        }

        // The texture is wrapped as an RGB texture buffer tied to this thread's handler and
        // converter. A float matrix is converted to an android.graphics.Matrix, and null passes
        // through as null.
        VideoFrame.Buffer buffer = new TextureBufferImpl(
                width, height, VideoFrame.TextureBuffer.Type.RGB,
                textureId,
                transformMatrix == null ? null : RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix),
                handler,
                yuvConverter,
                null);
        // The buffer is cropped to the encode size from avConfig. This may release it and return a
        // new buffer.
        buffer = cropAndScale(config.getVideoEncodeWidth(), config.getVideoEncodeHeight(), buffer);
        // Rotation is always sent as 0 on this path. The buffer is released right after the native
        // call returns, whatever the result.
        int ret = NCMRtcOnTextureFrameCaptured(0, timeStampNs, buffer, extraInfo);
        buffer.release();
        return ret;
    }


    /**
     * I420 捕获采集到的视频帧处理
     * @param bytes         视频数据, 不能为空
     * @param width         视频宽度
     * @param height        视频高度
     * @param timeStampUs   视频帧的时间戳
     * @param rotation      视频旋转值, 可选值0, 90, 180, 270
     * @param frameType     视频帧格式, 仅支持I420(0)
     * @param extraInfo     额外信息, 自定与json格式的字符串
     * @return              返回值不为0表示捕获视频帧出现问题
     */
    public int onCaptureFrame(ByteBuffer bytes, int width, int height, long timeStampUs, int rotation,
                              int frameType, String extraInfo) {

        // The config is checked before the frame type, so an unsupported type returns 0 instead of
        // throwing while avConfig is still unset.
        LVAVConfig config = avConfig;
        if (config == null) {
            Log.i(TAG, "onCaptureFrame, avConfig is null.");
            return 0;
        }

        if (frameType != LVConstants.VideoFrameType.VF_I420) {
            throw new IllegalArgumentException("Unsupport frame tpye: " + frameType);
        }

        // The encode size is read from the same config snapshot as the null check above.
        return NCMRtcOnI420FrameCaptured(rotation, timeStampUs, width, height, config.getVideoEncodeWidth(), config.getVideoEncodeHeight(), bytes, extraInfo);
    }

    /**
     * 设置音视频参数, 传给native层的是参数的拷贝
     * @param avConfig 音视频参数
     */
    public void setAVConfig(LVAVConfig avConfig) {
        // A null config is ignored and the previous one stays in place.
        if (avConfig == null) {
            return;
        }
        // The capture paths keep the caller's object, so changes the caller makes later affect the
        // Java-side sizes. Native receives the result of clone() instead.
        this.avConfig = avConfig;

        avConfig = avConfig.clone();
        Log.i(TAG, "setAVConfig: " + avConfig.toString());
        NCMRtcSetAVConfig(avConfig);
    }

    public void setPublishQualityMonitorCycle(int timeMs) {
        NCMRtcSetPublishQualityMonitorCycle(timeMs);
    }

    public void setPlayQualityMonitorCycle(int timeMs) {
        NCMRtcSetPlayQualityMonitorCycle(timeMs);
    }

    public void setAudioRecordEnable(LVConstants.AudioRecordType... types){
        // The codes are combined with a bitwise OR. Types with codes 1 and 2 give a mask of 3, and
        // calling with no types sends 0.
        int typeCode = 0;
        for (LVConstants.AudioRecordType type : types) {
            typeCode |= type.getCode();
        }
        NCMRtcSetAudioRecordEnable(typeCode);
    }
}
