/*
 * Picks and holds one process-wide camera capture backend and defines the contract every backend
 * implements. getInstance builds the shared object on first use, using isSupportCamera2 to choose
 * between Camera2Capture and Camera1Capture. Callers set the requested size, the adapter flag and
 * the two callbacks on the shared object, and the backend's abstract start, stop, switch and
 * release methods drive the camera. The work thread and handler are shared state that
 * quitWorkThread clears together at release.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AndroidException;

import com.lanvitor.rtc.internal.utils.LMEngineLogger;

public abstract class CaptureClient {
    public static final int ERROR_OPEN_CAMERA = -1;
    public static final int ERROR_START_PREVIEW = -2;
    public static final int ERROR_STOP_CAMERA = -4;
    public static final int ERROR_STOP_PREVIEW = -3;
    /**
     * Written only inside getInstance; volatile so the unlocked first check there never sees a
     * half-built object.
     */
    public static volatile CaptureClient mInstance;
    public int mCameraFacing = -1;
    public int mCameraOrientation;
    public Context mContext;
    public CaptureErrorCallback mCaptureErrorCallback;
    public int mCaptureHeight;
    public int mCaptureRealHeight;
    public int mCaptureRealWidth;
    /**
     * mCaptureWidth and mCaptureHeight hold the size asked for through setCaptureResolution, which
     * may differ from the Real pair.
     */
    public int mCaptureWidth;
    public boolean mIsCaptureAdapter;
    public CaptureParamsUpdateCallback mOnCaptureSizeChangeCallback;
    public SurfaceTexture mPreviewSurfaceTexture = null;
    public Handler mWorkHandler;
    public HandlerThread mWorkThread;

    public interface CaptureErrorCallback {
        void onCaptureError(int errorCode);
    }

    public interface CaptureParamsUpdateCallback {
        void onSizeChange(boolean sizeChanged, int width, int height, int orientation);
    }

    /**
     * Double-checked locking: only the first caller's context decides the backend, and later calls
     * ignore ctx and return the same object.
     */
    public static CaptureClient getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (CaptureClient.class) {
                if (mInstance == null) {
                    if (isSupportCamera2(ctx)) {
                        mInstance = new Camera2Capture(ctx);
                    } else {
                        mInstance = new Camera1Capture(ctx);
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Camera2 is chosen only on API 21 or later with a camera service, when every camera reports a
     * known level above LEGACY and SurfaceTexture output is supported. With an empty camera list
     * the loop is skipped and only the SurfaceTexture check decides.
     */
    public static boolean isSupportCamera2(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            String[] cameraIdList = manager.getCameraIdList();
            int length = cameraIdList.length;
            int i = 0;
            while (i < length) {
                // A missing hardware level counts the same as LEGACY, so one such camera sends the
                // whole device to Camera1.
                Integer level = manager.getCameraCharacteristics(cameraIdList[i]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Unknown or legacy hardware level: fall back to Camera1
                if (level != null && level.intValue() != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    i++;
                } else {
                    return false;
                }
            }
        } catch (AndroidException e) {
            // CameraAccessException extends AndroidException, so a failed camera lookup lands here
            // and selects Camera1.
            LMEngineLogger.log("CaptureClient", "Camera access exception: " + e);
            return false;
        }
        // Reached only after every camera passed. This is a static class-level check, not one made
        // per camera.
        boolean surfaceTextureSupported = StreamConfigurationMap.isOutputSupportedFor(SurfaceTexture.class);
        LMEngineLogger.log("CaptureClient", "surfaceTextureSupported: " + surfaceTextureSupported);
        return surfaceTextureSupported;
    }

    public abstract int getCameraOrientation();

    public abstract int getCaptureHeight();

    public abstract int getCaptureWidth();

    public abstract String getLogTag();

    public abstract boolean isWorking();

    public abstract void release();

    /**
     * Ends the work thread at release. Queued stop and release tasks run before it ends; a later
     * start makes a new one.
     */
    protected void quitWorkThread() {
        // Both references are cleared together, so a null check on either field means no live
        // thread.
        if (mWorkThread != null) {
            mWorkThread.quitSafely();
            mWorkThread = null;
            mWorkHandler = null;
        }
    }

    public abstract boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture);

    public abstract void startCapture();

    public abstract void stopCameraPreview();

    public abstract void stopCapture();

    public abstract void switchCameraWithFacing(int facing, boolean restartCapture);

    public abstract void switchCameraWithId(int cameraId, boolean restartCapture);

    public CaptureClient(Context ctx) {
        this.mContext = ctx;
    }

    public void setCaptureErrorCallback(CaptureErrorCallback captureErrorCallback) {
        this.mCaptureErrorCallback = captureErrorCallback;
    }

    /**
     * Only records the size; nothing here restarts or reconfigures a running capture.
     */
    public void setCaptureResolution(int captureWidth, int captureHeight) {
        log("setCaptureResolution  width: " + captureWidth + ", height: " + captureHeight);
        this.mCaptureWidth = captureWidth;
        this.mCaptureHeight = captureHeight;
    }

    public void isCaptureAdapter(boolean isCaptureAdapter) {
        log("isCaptureAdapter: " + isCaptureAdapter);
        this.mIsCaptureAdapter = isCaptureAdapter;
    }

    public void setOnCaptureParamsUpdateCallback(CaptureParamsUpdateCallback callback) {
        this.mOnCaptureSizeChangeCallback = callback;
    }

    /**
     * Uses the subclass tag, so each backend's messages are labelled by getLogTag.
     */
    public void log(String message) {
        LMEngineLogger.log(getLogTag(), message);
    }
}
