/*
 * Drives the legacy android.hardware.Camera API as a CaptureClient. It opens a camera chosen by id
 * or by facing, sizes and configures an NV21 preview, binds a SurfaceTexture, and starts or stops
 * the preview. Opening, configuring, starting, stopping and releasing are all posted to one
 * HandlerThread, so they run in the order they are posted. For example, startCapture queues setup
 * before preview start, and a restart queues stop, release, setup and then the texture rebind. The
 * camera, the bound texture, the previewing flag and the real preview size are shared state that
 * those posted tasks read and write. Failures are reported to the capture error callback as error
 * codes.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class Camera1Capture extends CaptureClient implements Camera.ErrorCallback {

    public static final String TAG = "Camera1Capture";
    /**
     * The open camera, or null when none is open; it is assigned in setUpCamera and cleared in
     * releaseCamera, both on the work thread.
     */
    public Camera mCamera;
    /**
     * -1 means no id was chosen, so setUpCamera picks the first camera whose facing matches
     * mCameraFacing.
     */
    public int mCameraId = -1;
    /**
     * Keeps startPreview and stopPreview paired: a start is skipped while it is true, and a stop
     * is skipped while it is false.
     */
    public volatile boolean mIsPreviewing = false;

    public static final int CAMERA_FACING_DEFAULT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    public Camera1Capture(Context context) {
        super(context);
    }

    /**
     * Returns the facing of the camera with this id, or -1 when there are no cameras or the id is
     * not below the camera count. For example, id 3 with two cameras gives -1.
     */
    public static int getCameraFacingByCameraId(int cameraId) {
        int cameraFacing = -1;
        int cameraNum = CameraHelper.getNumberOfCameras();
        if (cameraNum > 0) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < cameraNum; ++i) {
                if (i == cameraId) {
                    Camera.getCameraInfo(i, cameraInfo);
                    cameraFacing = cameraInfo.facing;
                    break;
                }
            }
        }
        return cameraFacing;
    }

    /**
     * Each call below only posts work, so the queue runs stop, release without clearing the
     * texture, setup, a preview start that finds no texture, and then the rebind. The rebind posts
     * the preview start that actually runs.
     */
    private void restartCapture() {
        log("restartCapture  mPreviewSurfaceTexture: " + mPreviewSurfaceTexture);
        // The field is read before the stop is posted; the stop and setUpCamera later set it to
        // null, so this passes the texture held before the restart and rebinds it to the new camera.
        SurfaceTexture surfaceTexture = mPreviewSurfaceTexture;
        stopCameraPreview();
        releaseCamera(false);
        startCapture();

        setPreviewTexture(false, surfaceTexture);
    }

    @Override
    public void startCapture() {
        log("startCapture.");

        // The handler must exist first, because setUpCamera and startCameraPreview return without
        // doing anything when it is null.
        initHandler();
        setUpCamera();
        startCameraPreview();
    }

    @Override
    public void stopCapture() {
        log("stopCapture.");

        stopCapture(true);
    }

    @Override
    public String getLogTag() {
        return TAG;
    }

    private void initHandler() {
        // The thread is created once and reused by later starts and restarts.
        if (mWorkHandler == null) {
            mWorkThread = new HandlerThread("Camera1.WorkThread");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
        }
    }

    @Override
    public boolean setPreviewTexture(boolean sync, SurfaceTexture surfaceTexture) {
        log("setPreviewTexture: sync: " + sync + ", surfaceTexture: " + surfaceTexture + ", StackTrace:\n" + Log.getStackTraceString(new Exception()));
        if (mWorkHandler == null) {
            return false;
        }

        if (sync) {
            setPreviewTexture(surfaceTexture);
        } else {
            mWorkHandler.post(() -> {
                setPreviewTexture(surfaceTexture);
            });
        }

        return surfaceTexture == null;
    }

    @Override
    public void stopCameraPreview() {
        if (mWorkHandler == null) {
            return;
        }

        mWorkHandler.post(() -> {
            log("stopCameraPreview  mCamera: " + mCamera + ", mIsPreviewing: " + mIsPreviewing);
            if (mCamera != null) {
                try {
                    if (mIsPreviewing) {
                        // The texture is detached before stopPreview, so the field is null
                        // afterwards and a later start waits for a new texture.
                        setPreviewTexture(true, null);
                        log("stopCameraPreview  mCamera.stopPreview  start.");
                        mCamera.stopPreview();
                        log("stopCameraPreview  mCamera.stopPreview  success.");
                        mIsPreviewing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log("stopCameraPreview  mCamera.stopPreview error!  e: " + e.getMessage());
                    if (mCaptureErrorCallback != null) {
                        mCaptureErrorCallback.onCaptureError(ERROR_STOP_PREVIEW);
                    }
                }
            }
        });
    }

    private void setUpCamera() {
        log("setUpCamera.  start");
        if (mWorkHandler == null) {
            return;
        }

        mWorkHandler.post(() -> {
            // An already open camera is kept, so a repeated startCapture does not reopen it.
            if (mCamera != null) {
                return;
            }

            try {
                int cameraNum = CameraHelper.getNumberOfCameras();
                if (cameraNum > 0) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    // -1 means no facing chosen, as after switchCameraWithId; the front camera is
                    // used then unless an id was chosen.
                    if (mCameraFacing == -1) {
                        mCameraFacing = CAMERA_FACING_DEFAULT;
                    }
                    for (int i = 0; i < cameraNum; ++i) {
                        Camera.getCameraInfo(i, cameraInfo);

                        // The chosen id is opened, else the first camera with the wanted facing.
                        if (mCameraId == -1 ? cameraInfo.facing == mCameraFacing : i == mCameraId) {
                            // Camera.open can throw, for example when the camera is in use; the
                            // catch below reports that as ERROR_OPEN_CAMERA.
                            mCamera = openCamera(i);
                            mCameraId = i;
                            // Facing is taken from the opened camera, which replaces the -1 left
                            // by switchCameraWithId.
                            mCameraFacing = cameraInfo.facing;
                            mCameraOrientation = cameraInfo.orientation;
                            log("setUpCamera orientation:" + mCameraOrientation);
                            break;
                        }
                    }
                }

                // Reached when no camera matched, for example an id that is not below the camera
                // count, or a facing that no camera has.
                if (mCamera == null) {
                    log("setUpCamera.  mCamera is null. can't do anything.");
                    if (mCaptureErrorCallback != null) {
                        mCaptureErrorCallback.onCaptureError(ERROR_OPEN_CAMERA);
                    }
                    return;
                }

                // Camera errors are reported through onError.
                mCamera.setErrorCallback(this);
                Camera.Parameters cameraParam = mCamera.getParameters();
                Camera.Size optimalSize = CameraHelper.setupPreviewParams(cameraParam, mCaptureWidth, mCaptureHeight, mIsCaptureAdapter);
                boolean sizeChanged = false;
                // Example: a request for 1280x720 that CameraHelper answers with 1280x960 sets
                // sizeChanged, and the callback then receives 1280x960.
                if (mCaptureWidth != optimalSize.width || mCaptureHeight != optimalSize.height) {
                    sizeChanged = true;
                }

                mCaptureRealWidth = optimalSize.width;
                mCaptureRealHeight = optimalSize.height;

                log("setUpCamera  optimalSize.width: " + optimalSize.width + ", optimalSize.height: " + optimalSize.height + ", mCaptureRealWidth: " + mCaptureRealWidth + ", mCaptureRealHeight: " + mCaptureRealHeight + ", mCameraOrientation: " + mCameraOrientation);

                List<String> focusModes = cameraParam.getSupportedFocusModes();
                // Continuous-picture focus is set only when the device lists it; otherwise the
                // default mode stays.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                cameraParam.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(cameraParam);

                // Binds no texture to the new camera and clears the field, so preview waits until
                // a texture is set after setup.
                setPreviewTexture(true, null);

                if (mOnCaptureSizeChangeCallback != null) {
                    mOnCaptureSizeChangeCallback.onSizeChange(sizeChanged, mCaptureRealWidth, mCaptureRealHeight, mCameraOrientation);
                }
                log("setUpCamera.  end");
            } catch (Exception e) {
                e.printStackTrace();
                if (mCaptureErrorCallback != null) {
                    mCaptureErrorCallback.onCaptureError(ERROR_OPEN_CAMERA);
                }
            }
        });
    }

    private void startCameraPreview() {
        if (mWorkHandler == null) {
            return;
        }

        mWorkHandler.post(() -> {
            try {
                log("startCameraPreview mCamera: " + mCamera + ", mPreviewSurfaceTexture: " + mPreviewSurfaceTexture + ", mIsPreviewing: " + mIsPreviewing);
                // Preview starts only when a camera and a texture are both present; otherwise this
                // post does nothing, and the later texture call posts another start.
                if (mCamera != null && mPreviewSurfaceTexture != null && !mIsPreviewing) {
                    log("startCameraPreview  Camera.startPreview  start.");
                    mCamera.startPreview();
                    mIsPreviewing = true;
                    log("startCameraPreview  Camera.startPreview  success.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("startCameraPreview  mCamera.startPreview error!  e: " + e.getMessage());
                if (mCaptureErrorCallback != null) {
                    mCaptureErrorCallback.onCaptureError(ERROR_START_PREVIEW);
                }
            }
        });
    }

    @Override
    public void switchCameraWithFacing(int cameraFacing, boolean restartCapture) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing + ", restartCapture: " + restartCapture);
        // Only the back and front facing values are accepted; any other value is ignored.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK || cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            if (cameraFacing == mCameraFacing) {
                return;
            }

            mCameraFacing = cameraFacing;
            // Clearing the id makes setUpCamera choose by facing. Without a restart, the change
            // only applies the next time a camera is opened, because setUpCamera keeps a camera
            // that is already open.
            mCameraId = -1;
            if (restartCapture) {
                restartCapture();
            }
        }
    }

    @Override
    public void switchCameraWithId(int cameraId, boolean restartCapture) {
        log("switchCameraWithId  cameraId: " + cameraId);
        int cameraNum = Camera.getNumberOfCameras();
        // Valid ids run from 0 to the camera count minus one; ids outside that range are ignored.
        if (cameraNum > cameraId && cameraId >= 0) {
            if (mCameraId == cameraId) {
                return;
            }

            mCameraId = cameraId;
            mCameraFacing = -1;
            if (restartCapture) {
                restartCapture();
            }
        }
    }

    @Override
    public void setCaptureResolution(int width, int height) {
        log("setCaptureResolution  width: " + width + ", height: " + height);
        // Only the requested size is stored here; the size the camera uses is chosen in the next
        // setUpCamera.
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    @Override
    public int getCaptureWidth() {
        // This is the size chosen in setUpCamera, which is 0 before setup and after release, not
        // the size requested.
        return mCaptureRealWidth;
    }

    @Override
    public int getCaptureHeight() {
        return mCaptureRealHeight;
    }

    @Override
    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    @Override
    public boolean isWorking() {
        return mCamera != null;
    }

    @Override
    public void release() {
        if (mWorkHandler != null) {
            // Pending tasks are dropped first, so queued setup or preview work does not run before
            // the stop and release are posted.
            mWorkHandler.removeCallbacksAndMessages(null);
        }

        // This path clears the stored texture, unlike a restart.
        stopCapture();
        mCaptureErrorCallback = null;
        quitWorkThread();
    }

    private Camera openCamera(int index) {
        log("openCamera  start. cameraId: " + index);
        Camera camera = null;
        if (mWorkThread == null || mWorkHandler == null) {
            return null;
        }

        // Callers in this file always pass a loop index of zero or more, so the id-based open is
        // used.
        if (index < 0) {
            camera = Camera.open();
        } else {
            camera = Camera.open(index);
        }
        log("openCamera  end. camera: " + camera);
        return camera;
    }

    private void stopCapture(boolean isClearSurface) {
        stopCameraPreview();
        releaseCamera(isClearSurface);
    }

    @Override
    public void onError(int error, Camera camera) {
        log("Camera  onError  error: " + error + ", camera: " + camera);
        // Errors from any camera other than the current one are not forwarded.
        if (camera == mCamera && mCamera != null && mCaptureErrorCallback != null) {
            mCaptureErrorCallback.onCaptureError(error);
        }
    }

    private void releaseCamera(boolean isClearSurface) {
        log("releaseCamera  start.");
        if (mWorkHandler == null) {
            return;
        }

        mWorkHandler.post(() -> {
            if (mCamera != null) {
                log("releaseCamera");
                // The error callback is removed before release, so the released camera cannot
                // report through onError.
                mCamera.setErrorCallback(null);
                mCamera.release();
                // A restart passes false here so that it can rebind the texture it read
                // beforehand.
                if (isClearSurface) {
                    mPreviewSurfaceTexture = null;
                }
                // Orientation and real size are reset to 0 so that the getters report no camera.
                mCameraOrientation = 0;
                mCaptureRealWidth = 0;
                mCaptureRealHeight = 0;
                mCamera = null;
            }
        });
    }

    private void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // When no camera is open the texture is not stored, so it has to be set after setUpCamera
        // has run.
        if (mCamera != null) {
            try {
                boolean needSet = false;
                // Non-null textures are always bound. A null texture is passed to the camera only
                // when none is stored; otherwise only the field is reset.
                if (mPreviewSurfaceTexture == null || surfaceTexture != null) {
                    needSet = true;
                }

                //surfaceTexture变为null时，不需要再调用 mCamera.setPreviewTexture(surfaceTexture);然后直接重置 null 即可。
                log("Camera.setPreviewTexture  surfaceTexture: " + surfaceTexture + ", mPreviewSurfaceTexture: " + mPreviewSurfaceTexture + ", needSet: " + needSet);
                if (needSet) {
                    mCamera.setPreviewTexture(surfaceTexture);
                }
                mPreviewSurfaceTexture = surfaceTexture;
                if (mPreviewSurfaceTexture != null) {
                    // Posts a preview start, which runs after any work already queued.
                    startCameraPreview();
                }
            } catch (IOException e) {
                log("Camera.setPreviewTexture error!!!  e: " + e.toString());
                if (mCaptureErrorCallback != null) {
                    mCaptureErrorCallback.onCaptureError(ERROR_START_PREVIEW);
                }
            }
        }
    }

}
