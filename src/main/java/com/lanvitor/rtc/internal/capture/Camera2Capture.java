/*
 * Captures camera frames with the camera2 API into a preview SurfaceTexture, running device and
 * session work on one HandlerThread through mWorkHandler. startCapture creates that thread, and
 * setUpCamera picks a camera of the wanted facing that supports YUV_420_888 output, reports the
 * chosen size and opens it. onOpened stores the device and tries to build the preview session, and
 * setPreviewTexture supplies the texture and tries again, so whichever runs second starts the
 * repeating preview. mCameraDevice, mCaptureSession and mPreviewSurfaceTexture are shared between
 * posted tasks and camera callbacks, which are all delivered on mWorkHandler. stopCapture queues a
 * stop of the repeating request followed by closing the device.
 */
package com.lanvitor.rtc.internal.capture;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.lanvitor.rtc.LVConstants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Capture extends CaptureClient {

    public static final String TAG = "Camera2Capture";

    /**
     * 默认都使用前置摄像头。
     */
    public static final int CAMERA_FACING_DEFAULT = CameraCharacteristics.LENS_FACING_FRONT;

    /**
     * 从 CameraManager 获取的摄像头设备。
     */
    public CameraDevice mCameraDevice;
    /**
     * 摄像头捕获会话，用于处理预览或者捕获请求。
     */
    public CameraCaptureSession mCaptureSession;

    /**
     * Set by setUpCamera to the id of the camera it opens; switchCameraWithFacing clears it to an
     * empty string, and the next setUpCamera assigns it again.
     */
    public String mCameraId;

    /**
     * Holds the characteristics of the last camera the setUpCamera loop inspected, which need not
     * be the one that was opened.
     */
    public CameraCharacteristics mCharacteristics;

    /**
     * The auto-exposure target fps ranges of the chosen camera; they are the input to
     * getAdjustFpsRange and are cleared by releaseCamera.
     */
    public Range<Integer>[] mFpsRanges;

    /**
     * The callback of the open request in flight or of the opened device; cleared by releaseCamera.
     */
    private Camera2StateCallback mOpenCallback;

    /**
     * No thread or camera is created here; startCapture does that.
     */
    public Camera2Capture(Context context) {
        super(context);
    }

    /**
     * 创建预览 Session
     */
    private void createCameraPreviewSession() {
        log("createCameraPreviewSession start.");
        // Without a work handler nothing is queued, so no session can be built before startCapture
        // has run.
        if (mWorkHandler == null) {
            return;
        }
        // The checks run on the work thread so they see the same device, texture and session as
        // the camera callbacks. Both onOpened and setPreviewTexture call this method, and only the
        // call that finds both the device and the texture set goes on.
        mWorkHandler.post(() -> {
            if (mCameraDevice == null || mPreviewSurfaceTexture == null) {
                log("createCameraPreviewSession "
                        + " mCameraDevice: " + mCameraDevice
                        + ", mPreviewSurfaceTexture: " + mPreviewSurfaceTexture);
                return;
            }
            // A later call, for example a second setPreviewTexture, must not build a second
            // session on the same device.
            if (mCaptureSession != null) {
                log("createCameraPreviewSession mCaptureSession is already created.");
                return;
            }
            try {
                // 获取预览请求构建器。
                final CaptureRequest.Builder builder =
                        mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                //获取真实的数据帧率区间。
                Range<Integer> fpsRange = getAdjustFpsRange(mFpsRanges);
                log("createCameraPreviewSession "
                        + " fpsRange: " + fpsRange);
                // A null range from getAdjustFpsRange, which happens when the camera reported no
                // ranges, is passed through as is.
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);

                // 设置预览输出的 Surface。
                Surface previewSurface = new Surface(mPreviewSurfaceTexture);
                // The same Surface must be both the request target and the only session output, or
                // the repeating request would target a surface the session does not have.
                builder.addTarget(previewSurface);
                List<Surface> surfaces = Collections.singletonList(previewSurface);
                mCameraDevice.createCaptureSession(surfaces,
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                log("createCameraPreviewSession " + " onConfigured.");
                                // The device may have been cleared by onDisconnected or
                                // releaseCamera while the session was being configured; the
                                // session is then not stored, and isWorking stays false.
                                if (mCameraDevice == null) {
                                    return;
                                }
                                mCaptureSession = session;
                                try {
                                    CaptureRequest captureRequest = builder.build();
                                    // 进行循环预览捕获，注意这里时循环捕获，区别于单次捕获请求。
                                    mCaptureSession.setRepeatingRequest(captureRequest,
                                            mCaptureCallback,
                                            mWorkHandler);
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                    // Resetting the field keeps isWorking false and lets a later
                                    // createCameraPreviewSession call try again.
                                    mCaptureSession = null;
                                    if (mCaptureErrorCallback != null) {
                                        mCaptureErrorCallback.onCaptureError(ERROR_START_PREVIEW);
                                    }
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                // The failure is only logged: mCaptureSession stays null and no
                                // error is reported to mCaptureErrorCallback.
                                log("createCameraPreviewSession "
                                        + " onConfigureFailed.");
                            }

                            @Override
                            public void onClosed(CameraCaptureSession session) {

                            }

                            @Override
                            public void onSurfacePrepared(CameraCaptureSession session,
                                                          Surface surface) {
                                log("createCameraPreviewSession "
                                        + " onSurfacePrepared.");
                            }
                        }, mWorkHandler);
                log("createCameraPreviewSession end.");
            } catch (CameraAccessException e) {
                e.printStackTrace();

            }
        });
    }

    /**
     * 获取接近 [15,30]的帧率区间。
     */
    private Range<Integer> getAdjustFpsRange(Range<Integer>[] fpsRanges) {
        // Returns null for a missing or empty array, and createCameraPreviewSession then sets that
        // null as the fps range.
        if (fpsRanges == null || fpsRanges.length == 0) {
            return null;
        }
        Range<Integer> fpsRange = null;
        // The first range with both bounds at least 15 is taken, and a later range replaces it
        // when its bounds lie in [15,30] and its upper bound is not below the current one.
        // Example: [7,30], [15,15], [15,30], [30,30] gives [15,15], then [15,30], then [30,30].
        for (Range<Integer> range : fpsRanges) {
            Integer lower = range.getLower();
            Integer upper = range.getUpper();
            //选取最接近 30 帧的范围。
            if ((fpsRange == null && lower >= 15 && upper >= 15)
                    || (fpsRange != null && lower <= 30 && upper <= 30
                    && upper >= fpsRange.getUpper() && lower >= 15)) {
                fpsRange = range;
            }
        }
        // When no range has a lower bound of at least 15, the first reported range is used.
        // Example: [7,10], [10,12] gives [7,10].
        if (fpsRange == null) {
            fpsRange = fpsRanges[0];
        }
        return fpsRange;
    }


    /**
     * 流捕获回调。
     */
    public CameraCaptureSession.CaptureCallback mCaptureCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Both overrides do nothing, so the per-frame results of the repeating preview
                // request are ignored.
                @Override
                public void onCaptureProgressed(CameraCaptureSession session,
                                                CaptureRequest request,
                                                CaptureResult partialResult) {
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {

                }
            };

    /**
     * 初始化摄像头处理线程。
     */
    private void initHandler() {
        // The thread is created only once, and later startCapture calls reuse the existing
        // handler.
        if (mWorkHandler == null) {
            mWorkThread = new HandlerThread("Camera2.WorkThread");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
    }

    @Override
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    @Override
    public int getCaptureHeight() {
        return mCaptureRealHeight;
    }

    @Override
    public int getCaptureWidth() {
        return mCaptureRealWidth;
    }

    @Override
    public String getLogTag() {
        return TAG;
    }


    @Override
    public boolean isWorking() {
        // This is true only after onConfigured has stored a session while the device was still
        // set, and it becomes false once stopCameraPreview or onDisconnected clears either field.
        return mCameraDevice != null && mCaptureSession != null;
    }

    /**
     * 打开摄像头。
     */
    @SuppressLint("MissingPermission")
    private boolean openCamera(CameraManager cameraManager) {
        log("openCamera start."
                + " manager: " + cameraManager);
        // Without the runtime CAMERA permission on API 23 and above, the code -2 is reported and
        // nothing is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (mCaptureErrorCallback != null) {
                mCaptureErrorCallback.onCaptureError(-2);
            }
            return false;
        }

        try {
            // The new callback becomes mOpenCallback before the request is sent, so any callback
            // from an earlier request becomes stale and its onOpened closes the device it
            // receives. True means only that the request was submitted, not that the device has
            // opened.
            cameraManager.openCamera(mCameraId,
                    mOpenCallback = new Camera2StateCallback(), mWorkHandler);
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            log("openCamera error!!!"
                    + " e:" + e.getMessage());
            if (mCaptureErrorCallback != null) {
                mCaptureErrorCallback.onCaptureError(ERROR_OPEN_CAMERA);
            }
        }
        return false;
    }

    /**
     * 释放摄像头。
     */
    private void releaseCamera() {
        log("releaseCamera start.");
        // The release is posted so it runs after tasks queued earlier, such as the stopRepeating
        // that stopCapture queues just before it.
        if (mWorkHandler != null) {
            mWorkHandler.post(() -> {
                // Clearing the callback first makes an open still in flight close its device in
                // onOpened instead of installing it. The session field is not touched here;
                // stopCameraPreview, queued before this task by stopCapture, clears it.
                mOpenCallback = null;
                if (mCameraDevice != null) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                    mFpsRanges = null;
                    mCameraOrientation = 0;
                    mCaptureRealWidth = 0;
                    mCaptureRealHeight = 0;
                    log("releaseCamera "
                    + " end.");
                }
            });
        }
    }

    /**
     * 相关回调。
     */
    private class Camera2StateCallback extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice camera) {
            log("Camera2StateCallback "
                    + " onOpened.");
            // A device that arrives after stop or release, or for an earlier request, is closed.
            if (this != mOpenCallback) {
                camera.close();
                return;
            }
            // onOpened runs on mWorkHandler, so this write happens on the same thread as the
            // posted tasks that read the device.
            mCameraDevice = camera;
            // The session is built now only if a texture was already posted; otherwise the later
            // setPreviewTexture call builds it.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            log("Camera2StateCallback "
                    + " onDisconnected.");
            // The device is always closed, but the shared fields are cleared only when it is the
            // current device, so a stale device does not wipe newer state.
            device.close();
            if (device == mCameraDevice) {
                mCaptureSession = null;
                mCameraDevice = null;
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            log("Camera2StateCallback "
                    + " onError "
                    + " error: " + error);
            // The camera2 error code is passed on unchanged; the device is not closed here.
            if (mCaptureErrorCallback != null) {
                mCaptureErrorCallback.onCaptureError(error);
            }
        }

    }

    /**
     * Queues, in order, the stop of the preview, the device release, a new camera setup that keeps
     * the current texture, and a session attempt with that texture. The session itself then comes
     * from onOpened once the new device opens.
     */
    private void restartCapture() {
        log("restartCapture start.");
        stopCapture();
        startCapture(false);
        /**
         * 重新启动摄像头捕获。
         */
        setPreviewTexture(false,mPreviewSurfaceTexture);
    }

    @Override
    public void release() {
        log("release start.");
        // Pending tasks are dropped first, so a queued setUpCamera or session creation cannot run
        // after the stop and release that are queued next.
        if(mWorkHandler!=null){
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        stopCapture();
        // The error callback is cleared only after stopCapture has queued its work.
        mCaptureErrorCallback = null;
        quitWorkThread();
    }


    @Override
    public boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture) {
        log("setPreviewTexture "
                + " surfaceTexture: "
                + surfaceTexture);
        // Returns false and changes nothing when there is no work thread yet or the texture is
        // null. The sync flag is not read.
        if (mWorkHandler == null || surfaceTexture == null) {
            return false;
        }
        // The field is written on the work thread, and the session task posted next runs after it
        // because the handler runs tasks in order, so that task sees the new texture.
        mWorkHandler.post(() -> mPreviewSurfaceTexture = surfaceTexture);
        createCameraPreviewSession();
        return true;
    }

    @Override
    public void startCapture() {
        log("startCapture "
                + " start.");
        // Passing true clears any earlier texture, so the caller must call setPreviewTexture again
        // after this for a preview to start.
        startCapture(true);
    }

    private void setUpCamera() {
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            // Setup is skipped while a device or session still exists, for example when
            // startCapture is called twice without stopCapture.
            if (mCameraDevice != null || mCaptureSession != null) {
                log("setUpCamera"
                        + " Camera is working."
                        + " mCameraDevice: " + mCameraDevice
                        + ", mCaptureSession: " + mCaptureSession);
                return;
            }
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return;
            }
            try {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    // A facing of -1 means none has been chosen yet, and the front camera is used.
                    if (mCameraFacing == -1) {
                        mCameraFacing = CAMERA_FACING_DEFAULT;
                    }
                    mCharacteristics =
                            cameraManager.getCameraCharacteristics(cameraId);

                    Integer face = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    // Cameras that report no facing, or a facing other than mCameraFacing, are
                    // skipped.
                    if (face == null || face != mCameraFacing) {
                        continue;
                    }
                    StreamConfigurationMap streamConfigurationMap = mCharacteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // A matching camera without a stream map or without YUV_420_888 output ends
                    // the whole setup rather than moving on to the next camera.
                    if (streamConfigurationMap == null) {
                        return;
                    }
                    if (!streamConfigurationMap
                            .isOutputSupportedFor(ImageFormat.YUV_420_888)) {
                        return;
                    }
                    mFpsRanges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

                    mCameraId = cameraId;
                    Size[] supportedSizes = streamConfigurationMap
                            .getOutputSizes(SurfaceTexture.class);
                    Size optimalSize = CameraPreviewHelper
                            .getOptimalCamera2Size(supportedSizes, mCaptureWidth, mCaptureHeight);
                    // True when width or height differs from the request. Example: 1280x800
                    // requested and 1280x720 chosen gives true.
                    boolean changeSize =
                            mCaptureWidth != optimalSize.getWidth()
                                    || mCaptureHeight != optimalSize.getHeight();

                    mCaptureRealWidth = optimalSize.getWidth();
                    mCaptureRealHeight = optimalSize.getHeight();

                    Integer orientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    mCameraOrientation = orientation == null ? 0 : orientation;


                    log("setUpCamera "
                            + " mCameraId: " + mCameraId
                     + ",mCameraFacing: " + mCameraFacing
                            + ", mCaptureRealWidth: " + mCaptureRealWidth
                            + ", mCaptureRealHeight: " + mCaptureRealHeight
                            + ", cameraOrientation: "
                            + mCameraOrientation + ", mFpsRanges: "
                            + (mFpsRanges != null && mFpsRanges.length > 0 ? Arrays.toString(mFpsRanges) : "null"));
                    // Listeners learn the real capture size and orientation before the open
                    // request is made.
                    if (mOnCaptureSizeChangeCallback != null) {
                        mOnCaptureSizeChangeCallback.onSizeChange(changeSize, mCaptureRealWidth, mCaptureRealHeight, mCameraOrientation);
                    }if (openCamera(cameraManager)) {
                        return;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                log("setUpCamera"
                        + " CameraAccessException: " + e.getMessage());
            } catch (NullPointerException e) {
                e.printStackTrace();
                log("setUpCamera"
                        + " NullPointerException: "
                        + e.getMessage());
            }
        });
    }

    /**
     * True drops the current texture, while restartCapture passes false to keep it for the
     * reopened camera.
     */
    private void startCapture(boolean initSurfaceTexture) {
        if (initSurfaceTexture) {
            mPreviewSurfaceTexture = null;
        }
        // The handler must exist before setUpCamera, which only posts its work to it and does
        // nothing without one.
        initHandler();
        setUpCamera();
    }

    @Override
    public void stopCameraPreview() {
        log("stopCameraPreview "
                + " start.");
        if (mWorkHandler == null) {
            return;
        }
        mWorkHandler.post(() -> {
            try {
                // The repeating request is stopped and the reference dropped, but the session is
                // not closed here; releaseCamera then closes the device.
                if (mCaptureSession != null) {
                    mCaptureSession.stopRepeating();
                    mCaptureSession = null;
                }
                log("stopCameraPreview "
                        + " end.");
            } catch (CameraAccessException e) {
                e.printStackTrace();
                log("stopCameraPreview "
                        + " error!! "
                        + " e: "
                        + e.getMessage());
            }

        });
    }

    @Override
    public void stopCapture() {
        log("stopCapture"
                + " start.");
        stopCameraPreview();
        releaseCamera();
    }


    @Override
    public void switchCameraWithFacing(int cameraFacing, boolean reopen) {
        log("switchCameraWithFacing "
                + " cameraFacing: " + cameraFacing
                + ", restartCapture: " + reopen);
        // Values other than the three LVConstants positions are ignored.
        if (cameraFacing != LVConstants.LVRTCCameraPosition.FRONT.value()
                && cameraFacing != LVConstants.LVRTCCameraPosition.BACK.value()
                && cameraFacing != LVConstants.LVRTCCameraPosition.EXTERNAL.value()) {
            return;
        }

        int targetFacing = CAMERA_FACING_DEFAULT;
        if (cameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value()) {
            targetFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else if (cameraFacing == LVConstants.LVRTCCameraPosition.BACK.value()) {
            targetFacing = CameraCharacteristics.LENS_FACING_BACK;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            targetFacing = CameraCharacteristics.LENS_FACING_EXTERNAL;
        }
        // Asking for the facing already in use does nothing, even when reopen is true.
        if (targetFacing == mCameraFacing) {
            return;
        }
        mCameraFacing = targetFacing;
        mCameraId = "";
        // With reopen false only the new facing is stored, and it takes effect on the next
        // startCapture.
        if (reopen) {
            restartCapture();
        }
    }

    @Override
    public void switchCameraWithId(int cameraId, boolean reopen) {
        log("switchCameraWithId "
                + " cameraId: " + cameraId);
    }

}
