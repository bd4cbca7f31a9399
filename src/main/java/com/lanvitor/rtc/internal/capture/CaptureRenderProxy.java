/*
 * Connects camera capture, on-screen renderers and the RTC engine for both CPU (I420) and GPU
 * (texture) input. addDisplayView registers views in mDisplayViewMap under mMapLock and gives each
 * view a renderer; all local preview views share one renderer, mLocalPreviewRenderer. That
 * renderer's output goes to an I420Reader2, whose frames come back through onNewFrame to
 * mLiveClient.sendVideoFrame, or to a TextureTransporter when texture input is set. startCapture
 * wires up a CaptureClient, and its size reports drive setUpLocalRenderAndDisplaySurface, which
 * starts the preview renderer and creates its SurfaceView. Remote frames enter through
 * onDisplayFrame. setLiveClient and setAVConfig must be called before the preview view is added or
 * capture starts, otherwise no output surface is set.
 */
package com.lanvitor.rtc.internal.capture;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.internal.base.Frame;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.I420Reader2;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;
import com.lanvitor.rtc.internal.render.LVDisplayViewInfo;
import com.lanvitor.rtc.internal.render.LVVideoRenderer;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;
import com.lanvitor.rtc.internal.utils.LVDirectionUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 抽离出render代理，处理硬编和软编的场景
 */
public class CaptureRenderProxy implements Frame.Listener {

    /**
     * Captures the context given at construction; only setCameraCapture uses it, to obtain the
     * CaptureClient.
     */
    public CaptureRenderProxy(Context mContext) {
        this.mContext = mContext;
        // Main-looper handler used to create SurfaceViews and deliver snapshot results on the UI
        // thread; release clears its pending posts.
        mHandler = new Handler(Looper.getMainLooper());
        // Starts at 0x0; onDisplayFrame resizes it whenever an incoming buffer's capacity differs
        // from the frame's current size.
        remoteI420Frame = new I420Frame(0, 0);
    }

    /**
     * LogTag
     */
    public static final String TAG = "CaptureRenderProxy";
    /**
     * 上下文
     */
    public Context mContext;
    /**
     * 主线程handler
     */
    public Handler mHandler;
    /**
     * A value of -1 means no explicit camera id; setCameraCapture calls switchCameraWithId only
     * when this differs from -1, and resetConfig sets it back to -1.
     */
    public int mCameraId = -1;
    /**
     * 默认为前置摄像头
     */
    public int mCameraFacing = LVConstants.LVRTCCameraPosition.FRONT.value();
    /**
     * Last capture size reported by the camera, or -1 before any report; stopCapture resets both
     * to -1, so the first report after a restart always counts as a size change.
     */
    public volatile int mCaptureRealWidth = -1;
    public volatile int mCaptureRealHeight = -1;
    /**
     * 编码视频输出方向
     *
     * @see LVConstants.LVVideoRotation
     */
    public int mOutputVideoRotation = LVConstants.LVVideoRotation.ROTATION_0.rotation();
    /**
     * 本地视频方向
     *
     * @see LVConstants.LVVideoRotation
     */
    public int mLocalVideoRotation = LVConstants.LVVideoRotation.ROTATION_0.rotation();
    /**
     * 是否启用视频
     */
    public boolean mVideoEnable = true;
    /**
     * 相机采集到数据是否已经贴图化
     */
    public boolean mIsTextureInput = false;
    /**
     * 是否开启视频旋转自适应
     */
    public boolean mAutoRotateEnable = true;

    /**
     * 视频引擎AVConfig的引用
     */
    public LVAVConfig mAVConfig;
    /**
     * I420数据读取（非贴图输入时使用）
     */
    public I420Reader2 mI420Reader;
    /**
     * 贴图帧传输（贴图输入时使用）
     */
    public TextureTransporter mTextureTransporter;
    /**
     * Android Camera 1 & 2 代理集合对象
     */
    public CaptureClient mCameraCapture;
    /**
     * 本地预览渲染器
     */
    public LVVideoRenderer mLocalPreviewRenderer;
    /**
     * 本地render回调
     */
    public LVRenderCallback mLVRenderCallback;

    /**
     * Engine callback, passed on to the texture transporter and asked for side info on every
     * published I420 frame in onNewFrame.
     */
    public LVRTCCallback mLiveRoomCallback;

    /**
     * Engine that receives local frames; checkAndSetRenderOutputSurface and setUpI420Reader do
     * nothing while it is null, and release sets it to null.
     */
    public LVRTCEngine mLiveClient;
    /**
     * Bridge that receives the updated AVConfig when the camera reports a capture size different
     * from the configured one.
     */
    public LVJNIBridge mRtcContext;

    /**
     * 线程同步
     */
    public final Object mMapLock = new Object();
    /**
     * 显示View信息
     */
    public Map<String, LVDisplayViewInfo> mDisplayViewMap = new ConcurrentHashMap<>();

    /**
     * 远端预览帧数据
     */
    public final I420Frame remoteI420Frame;

    /**
     * Sdk调用：自定义本地方向
     *
     * @param rotation 角度
     * @see LVConstants.LVVideoRotation
     */
    public void setLocalVideoRotation(int rotation) {
        // Stores the complement of the requested angle, e.g. 90 becomes 270 and 0 becomes 360. The
        // value is kept even without a renderer, because addDisplayView sends it again when the
        // preview renderer is registered.
        mLocalVideoRotation = 360 - rotation;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
    }

    /**
     * Sdk调用：推流输出方向
     *
     * @param rotation 角度
     * @see LVConstants.LVVideoRotation
     */
    public void setOutputVideoRotation(int rotation) {
        // Complemented the same way as the local rotation, e.g. 270 becomes 90;
        // checkAndSetRenderOutputSurface, surfaceChanged and onConfigurationChanged resend the
        // stored value to the preview renderer.
        mOutputVideoRotation = 360 - rotation;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        }
    }

    /**
     * Sdk调用：是否开启视频旋转自适应
     *
     * @param enable 是否启用，默认启用,用于推流、推流+播放 & 无编码方向
     */
    public void enableVideoRotationAdaptation(boolean enable) {
        // Kept so checkAndSetRenderOutputSurface and every capture size report can push it again
        // to a preview renderer created later.
        mAutoRotateEnable = enable;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
        }
    }

    /**
     * Sdk调用：是否启用视频
     */
    public void enableVideo(boolean enable) {
        LMEngineLogger.log(TAG, "enableVideo  enable: " + enable);
        // Only stores the flag; resetConfig restores it to true.
        mVideoEnable = enable;
    }


    /**
     * 设置LVJNIBridge对象
     */
    public void setRtcContext(LVJNIBridge rtcContext) {
        this.mRtcContext = rtcContext;
    }

    /**
     * Sdk调用：相机采集到数据是CPU处理，还是GPU处理
     *
     * @param textureInput true时相机采集的输出直接用GPU纹理处理，FALSE代表用CPU处理
     */
    public void isTextureInput(boolean textureInput) {
        // Read only when checkAndSetRenderOutputSurface runs, so it must be set before the preview
        // view is added or capture starts for it to choose between reader and transporter.
        mIsTextureInput = textureInput;
    }

    /**
     * Sdk调用：注册IDisplayView
     */
    public void addDisplayView(Context displayContext, LVDisplayView displayView) {
        LMEngineLogger.log(TAG, "addDisplayView  displayContext: " + displayContext + ", displayView: " + displayView);
        // Both arguments are required, because the info object keeps the display context for
        // building the SurfaceView later.
        if (displayView == null || displayContext == null) {
            return;
        }
        // 初始化旋转角度
        initWindowRotation(displayContext);

        LVVideoRenderer displayRender;
        LVDisplayViewInfo displayViewInfo;
        // Holding the lock across both the duplicate check and the put stops two calls for the
        // same container from both inserting.
        synchronized (mMapLock) {
            if (!mDisplayViewMap.isEmpty()) {
                // 是否layout重复
                for (LVDisplayViewInfo view : mDisplayViewMap.values()) {
                    // Views are matched by identity of their layout container, not by uid, so a
                    // second view with a new uid in the same container is ignored.
                    if (view != null && view.getLayoutContainer() == displayView.getLayoutContainer()) {
                        // 已经有同一个LayoutContainer了，不需要再设置
                        LMEngineLogger.log(TAG, "addDisplayView   already has the same layout. don't need set anymore.");
                        return;
                    }
                }
            }
            // 设置、并获取LVDisplayViewInfo
            displayViewInfo = handleDisplayViewInfo(displayContext, displayView);
            // 保存信息
            if (!TextUtils.isEmpty(displayView.getUid())) {
                mDisplayViewMap.put(displayView.getUid(), displayViewInfo);
            }
        }
        // 创建VideoRenderer
        if (displayViewInfo.isLocalPreviewView() && mLocalPreviewRenderer != null) {
            // Adding a preview view again reuses the existing preview renderer and only renames
            // it, so setUpLocalRenderAndDisplaySurface can find the new entry by render id.
            displayRender = mLocalPreviewRenderer;
            displayRender.setRenderId(displayView.getUid());
        } else {
            // Each remote view, and the first preview view, gets its own renderer started at once,
            // with a delegate bound to this view's info.
            displayRender = new LVVideoRenderer(displayViewInfo.getUid(), new RenderDelegate(displayViewInfo));
            displayRender.startWorking();
        }

        if (displayViewInfo.isLocalPreviewView()) {
            // 设置预览Surface
            if (mLocalPreviewRenderer == null) {
                mLocalPreviewRenderer = displayRender;
            }
            // Sets the encoder output (reader or transporter) only if mLiveClient and mAVConfig
            // are already set; otherwise startCapture sets it later, because both outputs are
            // still null.
            checkAndSetRenderOutputSurface();

            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
        // 设置水平翻转
        displayRender.sendIsHorizontalFlip(displayView.isFlippedHorizontally());
        // 将动态生成的displayRender设置进ViewInfo
        displayViewInfo.setDisplayRender(displayRender);
        // 判断是否需要初始化SurfaceView
        if (displayViewInfo.getDisplaySurfaceView() == null && !displayViewInfo.isLocalPreviewView()) {
            setDisplaySurfaceView(displayContext, displayViewInfo);
        }
        LMEngineLogger.log(TAG, "addDisplayView  end. mDisplayViewMap.size: " + mDisplayViewMap.size());
    }

    /**
     * 本地流输出渲染Surface：
     * 1.贴图输入，使用TextureTransporter作为渲染目标；
     * 2.非贴图输入，使用I420Reader作为渲染目标，数据后续交给编码。
     */
    private void checkAndSetRenderOutputSurface() {
        // All three are needed: encode size and frame rate come from the config, and both outputs
        // are built for the engine.
        if (mLocalPreviewRenderer == null || mLiveClient == null || mAVConfig == null) {
            return;
        }
        int width = mAVConfig.getVideoEncodeWidth();
        int height = mAVConfig.getVideoEncodeHeight();
        LMEngineLogger.log(TAG, "checkAndSetRenderOutputSurface " + " w: " + width + ", h: " + height);
        // Pushes every stored setting to the renderer, so values set before the renderer existed
        // still take effect.
        mLocalPreviewRenderer.setOutputFps(mAVConfig.getVideoFrameRate());
        mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
        mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        mLocalPreviewRenderer.sendCameraFacing(mCameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
        mLocalPreviewRenderer.sendRenderCallback(mLVRenderCallback);

        // Surface是I420Reader，使用I420数据
        if (!mIsTextureInput) {
            // Builds a new reader at the encode size, replacing any earlier one, e.g. a 640x360
            // encode config gives a 640x360 reader whose frames reach onNewFrame.
            setUpI420Reader(width, height);
            mLocalPreviewRenderer.setOutputSurface(mI420Reader);
        }
        // Surface是Transporter，使用贴图帧
        else {
            // The transporter is created once and reused until stopTextureTransporter clears it;
            // the room callback is copied in because setLiveRoomCallback only updates an existing
            // transporter.
            if (mTextureTransporter == null) {
                mTextureTransporter = new TextureTransporter(mLiveClient, width, height);
                if (mLiveRoomCallback != null) {
                    mTextureTransporter.setLiveRoomCallback(mLiveRoomCallback);
                }
            }
            mLocalPreviewRenderer.setOutputSurface(mTextureTransporter);
            // 需要手动启动transporter
            if (!mTextureTransporter.isWorking()) {
                mTextureTransporter.start();
            }
        }

        mLocalPreviewRenderer.setOutputInitResolution(width, height);
    }

    /**
     * 设置并获取 Display view info
     */
    private LVDisplayViewInfo handleDisplayViewInfo(Context displayContext, LVDisplayView displayView) {
        // Returns null on null input; addDisplayView checks its arguments first, so its call never
        // gets null.
        if (displayView == null || displayContext == null) {
            return null;
        }
        // Copies the view's settings into a new info object, which then also holds the renderer
        // and SurfaceView built for this view.
        LVDisplayViewInfo displayViewInfo = new LVDisplayViewInfo();
        displayViewInfo.setUid(displayView.getUid());
        displayViewInfo.isLocalPreviewView(displayView.isLocalPreviewView());
        displayViewInfo.setDisplaySurfaceView(displayView.getDisplaySurfaceView());
        displayViewInfo.setLayoutContainer(displayView.getLayoutContainer());
        displayViewInfo.isFlippedHorizontally(displayView.isFlippedHorizontally());
        displayViewInfo.isZOrderMediaOverlay(displayView.isZOrderMediaOverlay());
        displayViewInfo.setDisplayContext(displayContext);

        return displayViewInfo;
    }

    /**
     * 初始化surface的全局旋转角度
     */
    private void initWindowRotation(Context displayContext) {
        // Uses the application context so the rotation helper does not keep a reference to the
        // display's own context.
        LVDirectionUtils.init(displayContext.getApplicationContext());
    }

    public static void log(String message) {
        LMEngineLogger.log(TAG, message);
    }

    private int getWindowRotation() {
        // Current window rotation from LVDirectionUtils, which initWindowRotation sets up on every
        // addDisplayView.
        return LVDirectionUtils.getRotation();
    }

    /**
     * 设置显示窗口
     *
     * @param displayViewInfo 显示窗口
     */
    private void setDisplaySurfaceView(Context displayContext, LVDisplayViewInfo displayViewInfo) {
        LMEngineLogger.log(TAG, "setDisplaySurfaceView  displayContext: " + displayContext + ", displayViewInfo: " + displayViewInfo);
        // 有容器并且Context不能为空
        if (displayViewInfo == null || displayViewInfo.getLayoutContainer() == null || displayContext == null) {
            return;
        }
        // 使用LayoutParams
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 创建SurfaceView并注册SurfaceHolderCallback
        LVDisplaySurfaceView displaySurfaceView = new LVDisplaySurfaceView(displayContext);
        // The callback keeps the renderer present in the info at this moment and listens to layout
        // changes of the new view.
        DisplaySurfaceHolderCallback surfaceHolderCallback = new DisplaySurfaceHolderCallback(displayViewInfo.getDisplayRender(), displaySurfaceView);
        displaySurfaceView.getHolder().addCallback(surfaceHolderCallback);
        // 保存
        displayViewInfo.setDisplaySurfaceView(displaySurfaceView);

        // Fills the container with MATCH_PARENT in both directions; this touches the view
        // hierarchy, so later callers post it to the main handler.
        displayViewInfo.getLayoutContainer().addView(displaySurfaceView, params);
        // 设置zOrderMediaOverlay
        displaySurfaceView.setZOrderMediaOverlay(displayViewInfo.isZOrderMediaOverlay());

        LMEngineLogger.log(TAG, "setDisplaySurfaceView " + " ok. " + " isLocal: " + displayViewInfo.isLocalPreviewView());
    }

    /**
     * Sdk调用：显示帧数据
     */
    public void onDisplayFrame(ByteBuffer buffer, int width, int height, int stride, String uid, String sideInfo) {
        // Drops empty buffers, and all frames while no view is registered.
        if (buffer == null || buffer.capacity() <= 0 || mDisplayViewMap.isEmpty()) {
            return;
        }
        // 需要展示的SurfaceView
        if (!mDisplayViewMap.containsKey(uid)) {
            return;
        }
        LVDisplayViewInfo displayViewInfo = mDisplayViewMap.get(uid);
        if (displayViewInfo == null || displayViewInfo.getDisplaySurfaceView() == null || displayViewInfo.getDisplayRender() == null) {
            return;
        }
        LVVideoRenderer displayRender = displayViewInfo.getDisplayRender();
        // Rewinds so remaining() below covers the whole buffer regardless of how far the caller
        // had read.
        buffer.rewind();
        // 缓冲区不超过按宽高计算的I420大小时才显示
        long i420Size = (long) width * height * 3 / 2;
        long strideSize = (long) stride * height * 3 / 2;
        if (buffer.capacity() > i420Size && buffer.capacity() > strideSize) {
            return;
        }
        // Renderer显示的是YUV(I420)格式的Buffer
        if (remoteI420Frame.size() != buffer.capacity()) {
            Log.i(TAG, "onDisplayFrame" + ", resize i420Frame.");
            remoteI420Frame.resize(width, height, stride);
        }
        // Guards the copy below, since put would throw if the buffer held more bytes than the
        // frame's storage.
        if (remoteI420Frame.data() == null || remoteI420Frame.data().capacity() < buffer.remaining()) {
            return;
        }
        remoteI420Frame.id(uid);
        // 旋转角度固定为180度
        remoteI420Frame.rotationDegrees(LVConstants.LVVideoRotation.ROTATION_180.rotation());
        remoteI420Frame.timeStamp(Frame.currentTimeStampNanos());

        remoteI420Frame.data().rewind();
        // put advances the source to its limit and the destination to the end, so the frame data
        // is rewound to let the renderer read from the start.
        remoteI420Frame.data().put(buffer).rewind();
        // 显示
        displayRender.onNewFrame(remoteI420Frame);
    }

    /**
     * RenderDelegate 实现代理
     */
    private class RenderDelegate implements LVVideoRenderer.Delegate {

        /**
         * Info of the view this delegate serves, used to limit camera preview hookup to the local
         * view.
         */
        public LVDisplayViewInfo displayViewInfo;

        public RenderDelegate(LVDisplayViewInfo displayViewInfo) {
            this.displayViewInfo = displayViewInfo;
        }

        @Override
        public void onFirstCaptureFrameDisplay(int width, int height) {
            LMEngineLogger.log(TAG, "onFirstCaptureFrameDisplay  width: " + width + ", height: " + height);
        }

        @Override
        public boolean setPreviewTexture(SurfaceTexture surfaceTexture) {
            LMEngineLogger.log(TAG, "RenderDelegate " + " setPreviewTexture  surfaceTexture: " + surfaceTexture);
            // Only a preview view with an active capture may attach a texture to the camera;
            // remote views get false.
            if (mCameraCapture == null || displayViewInfo == null || !displayViewInfo.isLocalPreviewView()) {
                return false;
            }
            // 设置采集预览
            return mCameraCapture.setPreviewTexture(false, surfaceTexture);
        }

        @Override
        public void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight, int realVideoWidth, int realVideoHeight) {
            LMEngineLogger.log(TAG, "updateOutputResolution "
                    + " encodeVideoWidth: " + encodeVideoWidth
                    + ", encodeVideoHeight: " + encodeVideoHeight
                    + ", realVideoWidth: " + realVideoWidth
                    + ", realVideoHeight: " + realVideoHeight);
        }
    }

    /**
     * DisplaySurfaceHolderCallback
     */
    private class DisplaySurfaceHolderCallback implements SurfaceHolder.Callback,
            View.OnLayoutChangeListener, ComponentCallbacks {

        /**
         * Renderer taken from the view info when the SurfaceView was built; the null checks below
         * skip work when it was missing.
         */
        public LVVideoRenderer mVideoRenderer;
        public Context mContext;
        /**
         * -1 marks that no surfaceChanged has happened since the last surfaceCreated;
         * surfaceChanged uses this to tell first setup from a resize.
         */
        public int oldWidth = -1;
        public int oldHeight = -1;

        public DisplaySurfaceHolderCallback(LVVideoRenderer displayRender, LVDisplaySurfaceView surfaceView) {
            this.mVideoRenderer = displayRender;
            surfaceView.addOnLayoutChangeListener(this);
            // The SurfaceView's context, used to register for configuration changes when it is an
            // Activity.
            mContext = surfaceView.getContext();
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // Registers before the null checks below, so surfaceDestroyed, which unregisters
            // before its own checks, stays balanced.
            if (mContext instanceof Activity) {
                ((Activity) mContext).registerComponentCallbacks(this);
            }
            if (mVideoRenderer == null || surfaceHolder == null || surfaceHolder.getSurface() == null) {
                return;
            }
            log("surfaceCreated " + " surface: " + surfaceHolder.getSurface());
            // 重置尺寸，下一次surfaceChanged视为首次
            oldWidth = -1;
            oldHeight = -1;
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mVideoRenderer == null || surfaceHolder == null || surfaceHolder.getSurface() == null) {
                return;
            }
            log("surfaceChanged surface: " + surfaceHolder.getSurface()
                    + ", width: " + width
                    + ", height: " + height
                    + ", rotation: " + getWindowRotation());
            // 输出方向
            if (isLocalPreviewRender()) {
                mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
            }
            // 横竖屏或窗口大小切换
            if (oldWidth != -1 && oldHeight != -1 && (width != oldWidth || height != oldHeight)) {
                mVideoRenderer.sendDisplaySurfaceRotate(getWindowRotation());
                mVideoRenderer.sendUpdateDisplaySurfaceSize(width, height);
            }
            // 首次Surface创建和变化时
            if (oldWidth == -1 && oldHeight == -1) {
                // 本端预览暂停采集预览
                if (mCameraCapture != null && isLocalPreviewRender()) {
                    mCameraCapture.stopCameraPreview();
                }
                mVideoRenderer.initPreviewWindowSurface(surfaceHolder.getSurface());
                mVideoRenderer.setHasSetPreview(false);
                mVideoRenderer.preparePreviewWindowSurfaceGL(isLocalPreviewRender());
            }
            // Stored after the checks above, so they compared against the previous size.
            oldWidth = width;
            oldHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Matches the registration in surfaceCreated.
            if (mContext instanceof Activity) {
                ((Activity) mContext).unregisterComponentCallbacks(this);
            }
            if (mVideoRenderer == null || surfaceHolder == null || surfaceHolder.getSurface() == null) {
                return;
            }
            // Only the window surface is destroyed; the renderer itself is released elsewhere, by
            // removeDisplayView or release.
            mVideoRenderer.destroyPreviewWindowSurface();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only logs the current rotation; resizing is handled in surfaceChanged.
            if (mVideoRenderer == null) {
                return;
            }
            log("DisplaySurfaceHolderCallback  onLayoutChange start.");
            log("DisplaySurfaceHolderCallback  onLayoutChange  rotation: " + getWindowRotation());
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            log(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? "DisplaySurfaceHolderCallback  onConfigurationChanged  landScape"
                    : "DisplaySurfaceHolderCallback  onConfigurationChanged  portrait");
            // Sends the window rotation after an orientation change, plus the output rotation for
            // the preview renderer.
            mVideoRenderer.sendDisplaySurfaceRotate(getWindowRotation());
            // 输出旋转角度
            if (isLocalPreviewRender()) {
                mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
            }
        }

        @Override
        public void onLowMemory() {

        }

        /**
         * 是否是本地预览的VideoRenderer
         */
        private boolean isLocalPreviewRender() {
            // Compares against the outer field at call time, so it turns false once release or
            // removeDisplayView(String) clears the preview renderer.
            return mLocalPreviewRenderer == mVideoRenderer && mVideoRenderer != null;
        }
    }

    /**
     * Sdk调用：设置连麦对象
     *
     * @param liveClient 连麦对象
     */
    public void setLiveClient(LVRTCEngine liveClient) {
        // Must be set before the preview view is added or capture starts, because both output
        // types depend on it.
        mLiveClient = liveClient;
    }


    /**
     * Sdk调用：设置服务端响应回调
     *
     * @param liveRoomCallback callback
     */
    public void setLiveRoomCallback(LVRTCCallback liveRoomCallback) {
        this.mLiveRoomCallback = liveRoomCallback;
        // An existing transporter gets the new callback now; one created later gets it in
        // checkAndSetRenderOutputSurface.
        if (mTextureTransporter != null) {
            mTextureTransporter.setLiveRoomCallback(mLiveRoomCallback);
        }
    }

    /**
     * Sdk调用：设置 AVConfig
     */
    public void setAVConfig(LVAVConfig avConfig) {
        LMEngineLogger.log(TAG, "setAVConfig " + " config: " + (avConfig == null ? "null" : avConfig.toString()));
        // A null config is ignored and the previous one is kept.
        if (avConfig == null) {
            return;
        }
        // The stored config is also changed in place by setUpLocalRenderAndDisplaySurface when the
        // camera reports a different capture size.
        mAVConfig = avConfig;
        // 设置编码WxH
        if (mLocalPreviewRenderer != null) {
            // Only the renderer gets the new encode size and frame rate here; an existing I420
            // reader keeps its old size until checkAndSetRenderOutputSurface runs again.
            int encodeWidth = mAVConfig.getVideoEncodeWidth();
            int encodeHeight = mAVConfig.getVideoEncodeHeight();
            if (mLocalPreviewRenderer != null) {
                mLocalPreviewRenderer.sendOutputResolutionChange(encodeWidth, encodeHeight, false);
                mLocalPreviewRenderer.setOutputFps(mAVConfig.getVideoFrameRate());
            }
        }
    }

    /**
     * Sdk调用：释放相机采集和I420Reader
     */
    public void release() {
        log("release start.");
        if (mHandler != null) {
            // Drops pending posts, such as a SurfaceView creation or snapshot result queued on the
            // main thread.
            mHandler.removeCallbacksAndMessages(null);
        }
        stopI420Reader();
        stopTextureTransporter();
        releaseCameraCapture();
        // Restores the camera id, config, video flag and facing; rotations, auto-rotate and
        // texture input keep their values.
        resetConfig();
        mLiveClient = null;
        if (mLocalPreviewRenderer != null) {
            // The shared preview renderer is released here and cleared before the views are
            // removed below.
            mLocalPreviewRenderer.release();
            mLocalPreviewRenderer = null;
        }
        // Each view leaves its container and its renderer is released, as in removeDisplayView.
        synchronized (mMapLock) {
            if (mDisplayViewMap != null) {
                // Removing keys while iterating is allowed with ConcurrentHashMap, and
                // removeDisplayView can take mMapLock again because Java monitors are reentrant.
                for (String uid : mDisplayViewMap.keySet()) {
                    removeDisplayView(uid);
                }
                // Also drops entries that removeDisplayView(String) skipped, such as views that
                // never got a SurfaceView.
                mDisplayViewMap.clear();
            }
        }
    }

    /**
     * Sdk调用：开始相机采集
     *
     * @return bool值
     */
    public boolean startCapture() {
        LMEngineLogger.log(TAG, "startCapture call.");
        // Each start reapplies resolution, facing, id and callbacks to the client returned by
        // CaptureClient.getInstance.
        setCameraCapture();
        // stopCapture dropped the output (reader or transporter); a restart sets it up again.
        if (mI420Reader == null && mTextureTransporter == null) {
            checkAndSetRenderOutputSurface();
        }

        // Size reports from this capture reach setUpLocalRenderAndDisplaySurface through the
        // callback set in setCameraCapture.
        mCameraCapture.startCapture();

        // Starts the reader before frames arrive; a reader that is already running is left alone.
        if (mI420Reader != null && !mI420Reader.isWorking()) {
            mI420Reader.start();
        }
        // Always returns true once capture has been asked to start.
        return true;
    }

    /**
     * Sdk调用：停止相机采集
     *
     * @return bool值
     */
    public boolean stopCapture() {
        log("stopCapture  start.");
        // Returns false when capture was never started or was already stopped, since
        // mCameraCapture is cleared below.
        if (mCameraCapture == null) {
            return false;
        }
        // 移除采集参数回调
        mCameraCapture.setOnCaptureParamsUpdateCallback(null);

        if (mLocalPreviewRenderer != null) {
            // The renderer is stopped but kept; setUpLocalRenderAndDisplaySurface starts it again
            // after the next size report.
            mLocalPreviewRenderer.stopWorking();
        }
        // Both outputs are cleared so the next startCapture rebuilds them through
        // checkAndSetRenderOutputSurface.
        stopI420Reader();
        stopTextureTransporter();
        mCameraCapture.stopCapture();
        mCameraCapture = null;
        mCaptureRealWidth = -1;
        mCaptureRealHeight = -1;
        log("stopCapture  end.");
        return true;
    }

    /**
     * Sdk调用：切换摄像头
     *
     * @param cameraFacing 摄像头方向
     * @return bool值
     */
    public boolean switchCameraWithFacing(int cameraFacing) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing);
        // Returns false for the current facing or any value other than back, front or external.
        if (mCameraFacing == cameraFacing || (cameraFacing != LVConstants.LVRTCCameraPosition.BACK.value()
                && cameraFacing != LVConstants.LVRTCCameraPosition.FRONT.value()
                && cameraFacing != LVConstants.LVRTCCameraPosition.EXTERNAL.value())) {
            return false;
        }
        if (mLocalPreviewRenderer != null) {
            // The switching flag is cleared by setUpLocalRenderAndDisplaySurface when the camera
            // next reports its capture parameters.
            mLocalPreviewRenderer.setCameraSwitching(true);
            mLocalPreviewRenderer.sendCameraFacing(cameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
        }
        // Facing is stored even without an active capture, so the next startCapture uses it. It is
        // stored before the switch, whose capture report on the camera thread reads it.
        mCameraFacing = cameraFacing;
        if (mCameraCapture != null) {
            mCameraCapture.switchCameraWithFacing(cameraFacing, true);
        }
        return true;
    }

    /**
     * Sdk调用：相机截图
     *
     * @param snapshotWidth  截图宽
     * @param snapshotHeight 截图高
     * @param callback       回调
     */
    public void takeCameraSnapshot(final int snapshotWidth, final int snapshotHeight, final LVSnapshotCallback callback) {
        LMEngineLogger.log(TAG, "takeCameraSnapshot  width: " + snapshotWidth + ", height: " + snapshotHeight + ", callback: " + callback);
        // 未开启相机采集
        if (mLocalPreviewRenderer == null || mCameraCapture == null || !mCameraCapture.isWorking()) {
            if (callback != null) {
                callback.onCameraSnapshotComplete(-1, null);
            }
            return;
        }
        // 结果切回主线程回调
        mLocalPreviewRenderer.sendTakeCameraSnapshot(snapshotWidth, snapshotHeight, (code, bitmap) -> {
            // Results are delivered on the main thread, a failure as its code with a null bitmap.
            if (callback != null && mHandler != null) {
                mHandler.post(() -> callback.onCameraSnapshotComplete(code, bitmap));
            }
        });
    }

    /**
     * 设置相机代理
     */
    private void setCameraCapture() {
        // Obtains the capture client and applies the config's capture size, if a config is set.
        mCameraCapture = CaptureClient.getInstance(mContext);
        if (mAVConfig != null) {
            mCameraCapture.setCaptureResolution(mAVConfig.getVideoCaptureWidth(), mAVConfig.getVideoCaptureHeight());
            mCameraCapture.isCaptureAdapter(false);
        }
        // Facing is applied before the id, so an explicit camera id is the last one to take
        // effect.
        if (mCameraFacing != -1) {
            mCameraCapture.switchCameraWithFacing(mCameraFacing, false);
        }
        if (mCameraId != -1) {
            mCameraCapture.switchCameraWithId(mCameraId, false);
        }

        // 设置采集参数回调
        mCameraCapture.setOnCaptureParamsUpdateCallback((change, captureWidth, captureHeight, orientation) -> {
            LMEngineLogger.log(TAG, "OnCaptureSizeChange  start."
                    + " change: " + change
                    + ", mCaptureRealWidth:" + mCaptureRealWidth
                    + ", mCaptureRealHeight: " + mCaptureRealHeight
                    + ", new captureWidth: " + captureWidth
                    + ", new captureHeight:" + captureHeight
                    + ", orientation: " + orientation);

            setUpLocalRenderAndDisplaySurface(captureWidth, captureHeight, orientation);

            LMEngineLogger.log(TAG, "OnCaptureSizeChange  end."
                    + "  mCaptureRealWidth:" + captureWidth
                    + ", mCaptureRealHeight:" + captureHeight);
        });
        // 设置错误回调
        mCameraCapture.setCaptureErrorCallback(errCode -> LMEngineLogger.log(TAG, "onCaptureError  errorCode: " + errCode));
    }

    /**
     * 设置采集实际回调的宽高
     *
     * @param captureWidth  宽
     * @param captureHeight 高
     * @param orientation   摄像头角度
     */
    private void setUpLocalRenderAndDisplaySurface(int captureWidth, int captureHeight, int orientation) {
        // Every report refreshes the preview renderer's rotation, facing and orientation, and ends
        // any camera switch started by switchCameraWithFacing.
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
            mLocalPreviewRenderer.sendCameraFacing(mCameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
            mLocalPreviewRenderer.setCameraSwitching(false);
            mLocalPreviewRenderer.setCameraOrientation(orientation);
            // 设置采集分辨率
            mLocalPreviewRenderer.updateCaptureResolution(captureWidth, captureHeight);
        }

        // The rest runs only when the size changes. For example, the first 1280x720 report after
        // startCapture differs from -1x-1, so the real size is stored, the config is updated if it
        // asked for 1920x1080, and the renderer starts. An identical later report does none of
        // this.
        if (mCaptureRealWidth != captureWidth || mCaptureRealHeight != captureHeight) {
            mCaptureRealWidth = captureWidth;
            mCaptureRealHeight = captureHeight;

            // 采集回调了实际的分辨率，这里更新AVConfig。宽或高不同时即更新
            if (mAVConfig != null && (mAVConfig.getVideoCaptureWidth() != captureWidth
                    || mAVConfig.getVideoCaptureHeight() != captureHeight)) {
                mAVConfig.setVideoCaptureWidth(captureWidth);
                mAVConfig.setVideoCaptureHeight(captureHeight);

                // Sends the corrected config down to the JNI bridge, so the native side uses the
                // real capture size.
                if (mRtcContext != null) {
                    mRtcContext.setAVConfig(mAVConfig);
                }
            }
            // 采集已开始，本地预览还没有SurfaceView时主动创建
            if (mLocalPreviewRenderer != null) {
                mLocalPreviewRenderer.startWorking();

                // Found by the render id set in addDisplayView; a preview view with an empty uid
                // is not in the map and gets no SurfaceView here.
                LVDisplayViewInfo localViewInfo = mDisplayViewMap.get(mLocalPreviewRenderer.getRenderId());
                if (localViewInfo != null && localViewInfo.getDisplaySurfaceView() == null) {
                    // Posted to the main handler because building and attaching the SurfaceView
                    // touches the view hierarchy.
                    mHandler.post(() -> setDisplaySurfaceView(localViewInfo.getDisplayContext(), localViewInfo));
                }
            }
        }
    }

    /**
     * 设置I420Reader
     */
    private void setUpI420Reader(int width, int height) {
        // Without an engine there is nowhere to send frames, so no reader is made.
        if (mLiveClient == null) {
            return;
        }
        // Stops and unlinks any previous reader before replacing it, so it stops calling
        // onNewFrame.
        stopI420Reader();
        mI420Reader = new I420Reader2(width, height);
        // Registers this object so every I420 frame the reader produces reaches onNewFrame.
        mI420Reader.addFrameListener(this);

        if (!mI420Reader.isWorking()) {
            mI420Reader.start();
        }
    }

    /**
     * 停止I420Reader
     */
    private void stopI420Reader() {
        if (mI420Reader != null) {
            // Stops the reader, then unregisters this listener and drops the reference, so
            // startCapture treats the output as missing.
            mI420Reader.stop();
            mI420Reader.removeFrameListener(this);
            mI420Reader = null;
        }
    }

    /**
     * 停止Transporter
     */
    private void stopTextureTransporter() {
        if (mTextureTransporter != null) {
            // Clearing the field makes checkAndSetRenderOutputSurface build a new transporter next
            // time.
            mTextureTransporter.stop();
            mTextureTransporter = null;
        }
    }

    /**
     * 释放相机采集
     */
    private void releaseCameraCapture() {
        if (mCameraCapture != null) {
            // Releases the capture client; mCameraCapture itself is left unchanged.
            mCameraCapture.release();
        }
    }

    /**
     * 重置其他配置
     */
    private void resetConfig() {
        // Defaults used by the next startCapture: no explicit id, front facing, video enabled and
        // no config.
        mCameraId = -1;
        mAVConfig = null;
        mVideoEnable = true;
        mCameraFacing = LVConstants.LVRTCCameraPosition.FRONT.value();
    }

    /**
     * 视频帧
     *
     * @param frame 视频帧
     * @see Frame.Listener
     */
    @Override
    public void onNewFrame(Frame frame) {
        // 本地I420帧数据发送给引擎
        if (frame instanceof I420Frame && mLiveClient != null) {
            // Only I420 frames are sent, and only while an engine is set; they come from the
            // reader at the encode size.
            I420Frame i420Frame = (I420Frame) frame;
            if (i420Frame.data() == null) {
                return;
            }
            // Side info comes from the room callback when one is set, and is an empty string
            // otherwise.
            mLiveClient.sendVideoFrame(i420Frame.data(), i420Frame.width(), i420Frame.height(), i420Frame.rotationDegrees(),
                    i420Frame.format(), i420Frame.timeStamp(), mLiveRoomCallback != null ? mLiveRoomCallback.onMediaSideInfoInPublishVideoFrame() : "");
        }
    }

    /**
     * 移除显示VIEW
     *
     * @param displayView VIEW
     */
    public void removeDisplayView(LVDisplayView displayView) {
        if (displayView == null) {
            return;
        }
        synchronized (mMapLock) {
            // Looks for the entry by layout container identity, matching how addDisplayView
            // rejects duplicates.
            if (mDisplayViewMap == null || mDisplayViewMap.isEmpty()) {
                return;
            }
            Iterator<LVDisplayViewInfo> iterator = mDisplayViewMap.values().iterator();
            while (iterator.hasNext()) {
                LVDisplayViewInfo displayViewInfo = iterator.next();
                if (displayViewInfo != null && displayViewInfo.getLayoutContainer() == displayView.getLayoutContainer()) {
                    LVDisplaySurfaceView surfaceView = displayViewInfo.getDisplaySurfaceView();
                    ViewGroup group = displayViewInfo.getLayoutContainer();
                    LVVideoRenderer videoRenderer = displayViewInfo.getDisplayRender();
                    if (surfaceView != null && group != null) {
                        // The SurfaceView leaves its container, and the renderer is released only
                        // for remote views.
                        group.removeView(surfaceView);
                    }
                    // The shared preview renderer stays alive and mLocalPreviewRenderer keeps it,
                    // so a preview view added again reuses it in addDisplayView.
                    if (videoRenderer != null && !displayViewInfo.isLocalPreviewView()) {
                        videoRenderer.release();
                    }
                    // The iterator removes the entry from the concurrent map, and break stops
                    // after the first match.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 移除显示VIEW
     *
     * @param uid UID
     */
    public void removeDisplayView(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        synchronized (mMapLock) {
            // Unknown uids, and entries without a container or SurfaceView, are left as they are;
            // for example, a preview view whose camera has not reported a size yet stays
            // registered.
            if (mDisplayViewMap == null || !mDisplayViewMap.containsKey(uid)) {
                return;
            }
            LVDisplayViewInfo displayViewInfo = mDisplayViewMap.get(uid);
            if (displayViewInfo == null
                    || displayViewInfo.getLayoutContainer() == null
                    || displayViewInfo.getDisplaySurfaceView() == null) {
                return;
            }
            LVDisplaySurfaceView surfaceView = displayViewInfo.getDisplaySurfaceView();
            ViewGroup group = displayViewInfo.getLayoutContainer();
            if (surfaceView != null && group != null) {
                group.removeView(surfaceView);
            }
            // Unlike removal by view, this releases every renderer, including the shared preview
            // one.
            LVVideoRenderer videoRenderer = displayViewInfo.getDisplayRender();
            if (surfaceView != null && group != null) {
                group.removeView(surfaceView);
            }
            if (videoRenderer != null) {
                videoRenderer.release();
            }
            // Clearing the reference makes the next preview view get a new renderer in
            // addDisplayView.
            if (displayViewInfo.isLocalPreviewView()) {
                mLocalPreviewRenderer = null;
            }
            mDisplayViewMap.remove(uid);
        }
    }

    /**
     * SET LVRenderCallback
     */
    public void setLVLocalRenderCallback(LVRenderCallback callback) {
        // Stored so checkAndSetRenderOutputSurface can pass it to a preview renderer created
        // later.
        mLVRenderCallback = callback;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendRenderCallback(callback);
        }
    }
}
