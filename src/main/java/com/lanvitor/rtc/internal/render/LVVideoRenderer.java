/*
 * Owns one EGL context per view, built on the render thread by prepareGL once a view Surface
 * exists. The context stays current on the view's window surface or, without one, on a 1x1
 * pbuffer, so the camera SurfaceTexture can keep updating. Expected order:
 * initPreviewWindowSurface stores the Surface; startWorking or preparePreviewWindowSurfaceGL
 * builds GL; destroyPreviewWindowSurface blocks until the window surface is dropped; stopWorking
 * releases GL and joins the thread. A local frame goes through onFrameAvailable, then the render
 * callback, the display draw, the rate-limited output draw and any pending snapshot. All draws
 * share mMvpMatrix, which setMvp fills just before each one.
 */
package com.lanvitor.rtc.internal.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.SurfaceProcessor;
import com.lanvitor.rtc.internal.capture.TextureTransporter;
import com.lanvitor.rtc.internal.capture.gles.Drawable2d;
import com.lanvitor.rtc.internal.capture.gles.EglCore;
import com.lanvitor.rtc.internal.capture.gles.EglSurfaceBase;
import com.lanvitor.rtc.internal.capture.gles.FullFrameRect;
import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.capture.gles.Texture2dProgram;
import com.lanvitor.rtc.internal.capture.gles.TextureFrameBuffer;
import com.lanvitor.rtc.internal.capture.gles.WindowSurface;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;
import com.lanvitor.rtc.internal.utils.LVDirectionUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

/**
 * Draws one display view on its own render thread (HandlerThread + Handler). send* calls post to
 * that thread (or store directly while it is not running); set* calls store values it reads.
 * Local view: an OES texture + SurfaceTexture goes to the camera through the Delegate, and each
 * camera frame passes the render callback, is drawn on the view's window surface and into the
 * output at the output size and fps. Remote view: each onNewFrame I420 frame is drawn with a YUV
 * shader. Rotations are degrees counter-clockwise (the proxy stores 360 - the asked angle).
 */
public class LVVideoRenderer implements SurfaceTexture.OnFrameAvailableListener {

    public static final String TAG = "LVVideoRenderer";

    public interface Delegate {
        /**
         * The first local frame was shown, at the capture size.
         */
        void onFirstCaptureFrameDisplay(int width, int height);

        /**
         * Hands the camera the texture to preview into; false when no camera takes it.
         */
        boolean setPreviewTexture(SurfaceTexture surfaceTexture);

        /**
         * The output size changed: the configured encode size and the size really drawn.
         */
        void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight, int realVideoWidth, int realVideoHeight);
    }

    public static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(yTexture, vTextureCoord).r - 16.0 / 255.0);\n" +
            "    float u = texture2D(uTexture, vTextureCoord).r - 0.5;\n" +
            "    float v = texture2D(vTexture, vTextureCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
            "}\n";

    /**
     * Used in the thread name and in every log line.
     */
    public volatile String mRenderId;
    public final Delegate mDelegate;
    public HandlerThread mRenderThread;
    /**
     * Null while the thread is not running. Other threads read it once into a local, because
     * stopWorking may clear it at any time.
     */
    public volatile Handler mRenderHandler;

    // Stored by set* calls (and initPreviewWindowSurface), read on the render thread.
    public volatile Surface mPreviewSurface;
    public volatile boolean mIsLocal;
    public volatile boolean mHasSetPreview;
    public volatile SurfaceProcessor mOutputSurface;
    public volatile int mOutputConfigWidth;
    public volatile int mOutputConfigHeight;
    public volatile boolean mForceOutputResolution;
    public volatile int mOutputFps = 15;
    /**
     * While set, camera frames are consumed but neither drawn nor sent.
     */
    public volatile boolean mCameraSwitching;
    public volatile int mCameraOrientation;
    public volatile int mCaptureWidth;
    public volatile int mCaptureHeight;

    // Set through send* calls, on the render thread.
    public int mLocalRotate = 360;
    public int mOutputRotate = 360;
    public boolean mAutoRotate = true;
    public boolean mFrontFacing = true;
    public boolean mHorizontalFlip;
    public int mDisplayRotate;
    /**
     * Taken from the window surface in prepareGL and replaced by sendUpdateDisplaySurfaceSize.
     */
    public int mDisplayWidth;
    public int mDisplayHeight;
    public LVRenderCallback mRenderCallback;
    public int mSnapshotWidth;
    public int mSnapshotHeight;
    /**
     * Non-null means a snapshot is pending; takeSnapshot clears it before use, so each request
     * fires once.
     */
    public LVSnapshotCallback mSnapshotCallback;

    // GL state, render thread only.
    public EglCore mEglCore;
    /**
     * A 1x1 offscreen surface, current whenever there is no window surface.
     */
    public EglSurfaceBase mPbufferSurface;
    public WindowSurface mDisplaySurface;
    public WindowSurface mOutputWindow;
    /**
     * The Surface that mOutputWindow was built for, compared by reference to detect a new encoder
     * surface.
     */
    public Surface mOutputTarget;
    public int mOutputWidth;
    public int mOutputHeight;
    /**
     * Earliest System.nanoTime at which the next output frame may be drawn; 0 lets the first frame
     * through.
     */
    public long mNextOutputNanos;
    public boolean mFirstFrameShown;
    /**
     * mExtRect draws the OES camera texture; mRgbRect draws the 2D texture a render callback
     * returns.
     */
    public FullFrameRect mExtRect;
    public FullFrameRect mRgbRect;
    public int mOesTextureId;
    public SurfaceTexture mSurfaceTexture;
    // For the transporter's frames, and apart from them for snapshots.
    public final TextureFrameBuffer mFrameBuffer = new TextureFrameBuffer();
    public final TextureFrameBuffer mSnapshotBuffer = new TextureFrameBuffer();
    public final Drawable2d mYuvRect = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    public int mYuvProgram;
    /**
     * Y, U and V luminance textures, tied in prepareGL to texture units 0, 1 and 2.
     */
    public final int[] mYuvTextures = new int[3];
    public final float[] mTexMatrix = new float[16];
    /**
     * Shared by every draw, so setMvp must run right before each one.
     */
    public final float[] mMvpMatrix = new float[16];

    /**
     * The remote frame last handed in, copied so the caller may reuse its own; guarded by itself.
     */
    public final I420Frame mI420Frame = new I420Frame();
    /**
     * A single Runnable instance, so onNewFrame can remove a pending draw with removeCallbacks.
     */
    public final Runnable mDrawRemoteFrame = this::drawRemoteFrame;

    public LVVideoRenderer(String renderId, Delegate delegate) {
        mRenderId = renderId;
        mDelegate = delegate;
    }

    public void setRenderId(String renderId) {
        mRenderId = renderId;
    }

    public String getRenderId() {
        return mRenderId;
    }

    /**
     * Starts the render thread. On a restart with the view's surface kept, GL is built again and
     * the camera gets the preview texture again.
     */
    public synchronized void startWorking() {
        // Synchronized with stopWorking so thread creation and teardown cannot interleave.
        log("startWorking  running: " + (mRenderThread != null));
        if (mRenderThread == null) {
            mRenderThread = new HandlerThread("LVRender_" + mRenderId);
            mRenderThread.start();
            mRenderHandler = new Handler(mRenderThread.getLooper());
        }
        // Posted even when the thread already runs, so a second call only builds what is missing.
        mRenderHandler.post(() -> {
            // Cleared because a rebuilt SurfaceTexture must be handed to the camera again.
            mHasSetPreview = false;
            prepareGL();
        });
    }

    /**
     * Releases GL and ends the render thread; the view's surface and the stored values stay.
     */
    public synchronized void stopWorking() {
        log("stopWorking  running: " + (mRenderThread != null));
        HandlerThread thread = mRenderThread;
        if (thread == null) {
            return;
        }
        // quitSafely still runs messages already queued, including this releaseGL, and join waits
        // for it, so GL is gone when this returns.
        mRenderHandler.post(this::releaseGL);
        // Cleared first, so later send* calls run on the caller's thread and onNewFrame drops
        // frames.
        mRenderHandler = null;
        mRenderThread = null;
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored; the thread may then still be releasing GL.
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        stopWorking();
        // Runs after the thread has stopped, so no render task still reads these.
        mPreviewSurface = null;
        mOutputSurface = null;
        mRenderCallback = null;
        mSnapshotCallback = null;
    }

    public void initPreviewWindowSurface(Surface surface) {
        mPreviewSurface = surface;
    }

    public void preparePreviewWindowSurfaceGL(boolean isLocal) {
        mIsLocal = isLocal;
        // A plain post: without a running thread nothing happens here, and startWorking calls
        // prepareGL later.
        post(this::prepareGL);
    }

    /**
     * Waits until the render thread has stopped drawing on the view's surface, which is destroyed
     * when the caller returns.
     */
    public void destroyPreviewWindowSurface() {
        // Cleared first, so a prepareGL that runs afterwards finds no surface to rebuild on.
        mPreviewSurface = null;
        Handler handler = mRenderHandler;
        CountDownLatch done = new CountDownLatch(1);
        // post returns false while the looper is quitting, and then there is no wait. Calling this
        // on the render thread itself would block forever on the latch.
        if (handler != null && handler.post(() -> {
            releaseDisplaySurface();
            done.countDown();
        })) {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setHasSetPreview(boolean hasSetPreview) {
        mHasSetPreview = hasSetPreview;
    }

    public void setOutputSurface(SurfaceProcessor outputSurface) {
        mOutputSurface = outputSurface;
    }

    public void setOutputInitResolution(int width, int height) {
        mOutputConfigWidth = width;
        mOutputConfigHeight = height;
    }

    public void setOutputFps(int fps) {
        mOutputFps = fps;
    }

    public void setCameraSwitching(boolean switching) {
        mCameraSwitching = switching;
    }

    public void setCameraOrientation(int orientation) {
        mCameraOrientation = orientation;
    }

    public void updateCaptureResolution(int width, int height) {
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void sendLocalVideoRotate(int rotation) {
        runOnRender(() -> mLocalRotate = rotation);
    }

    public void sendOutputVideoRotate(int rotation) {
        runOnRender(() -> mOutputRotate = rotation);
    }

    public void sendEnableAutoRotate(boolean enable) {
        runOnRender(() -> mAutoRotate = enable);
    }

    public void sendCameraFacing(boolean isFront) {
        runOnRender(() -> mFrontFacing = isFront);
    }

    public void sendIsHorizontalFlip(boolean flip) {
        runOnRender(() -> mHorizontalFlip = flip);
    }

    public void sendDisplaySurfaceRotate(int rotation) {
        runOnRender(() -> mDisplayRotate = rotation);
    }

    public void sendUpdateDisplaySurfaceSize(int width, int height) {
        runOnRender(() -> {
            mDisplayWidth = width;
            mDisplayHeight = height;
        });
    }

    /**
     * A filter replaced while GL lives first drops what it made in this context.
     */
    public void sendRenderCallback(LVRenderCallback callback) {
        runOnRender(() -> {
            // The callback's GL objects are deleted with the context current. Setting the same
            // callback again skips this; when GL is gone, releaseGL has already called
            // onRenderRelease.
            if (mRenderCallback != null && mRenderCallback != callback && mEglCore != null) {
                makeCurrent();
                mRenderCallback.onRenderRelease();
            }
            mRenderCallback = callback;
        });
    }

    /**
     * New encode size; force re-applies it to the output even when unchanged.
     */
    public void sendOutputResolutionChange(int width, int height, boolean force) {
        runOnRender(() -> {
            mOutputConfigWidth = width;
            mOutputConfigHeight = height;
            // The |= keeps a forced change pending until drawOutput applies it, even if an
            // unforced change arrives first.
            mForceOutputResolution |= force;
        });
    }

    /**
     * The next local frame is read back into a width x height Bitmap, reported on the render
     * thread.
     */
    public void sendTakeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        runOnRender(() -> {
            mSnapshotWidth = width;
            mSnapshotHeight = height;
            mSnapshotCallback = callback;
        });
    }

    /**
     * Remote frames: copied here, drawn on the render thread (only the latest one is drawn).
     */
    public void onNewFrame(I420Frame frame) {
        Handler handler = mRenderHandler;
        if (handler == null || frame == null || frame.data() == null) {
            return;
        }
        synchronized (mI420Frame) {
            // The copy takes this frame's geometry; the byte copy below is cut to the smaller
            // capacity so a larger source cannot overflow it.
            mI420Frame.resize(frame.width(), frame.height(), frame.yStride());
            mI420Frame.rotationDegrees(frame.rotationDegrees()).id(frame.id());
            mI420Frame.timeStamp(frame.timeStamp());
            // duplicate plus clear copy from index 0 without moving the caller's position or
            // limit.
            ByteBuffer src = frame.data().duplicate();
            src.clear();
            ByteBuffer dst = mI420Frame.data();
            dst.clear();
            src.limit(Math.min(src.capacity(), dst.capacity()));
            dst.put(src);
            dst.rewind();
        }
        // An earlier draw not yet run is dropped, so a slow render thread skips frames instead of
        // queueing them.
        handler.removeCallbacks(mDrawRemoteFrame);
        handler.post(mDrawRemoteFrame);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Registered with mRenderHandler, so this runs on the render thread. Calls for a
        // SurfaceTexture replaced by a rebuild are ignored.
        if (mEglCore == null || surfaceTexture != mSurfaceTexture) {
            return;
        }
        makeCurrent();
        // Runs even while switching cameras, so the camera's buffer queue keeps draining.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        long timestamp = mSurfaceTexture.getTimestamp();
        int width = mCaptureWidth;
        int height = mCaptureHeight;
        // Frames of the camera being switched away from are not shown.
        if (mCameraSwitching || width <= 0 || height <= 0) {
            return;
        }
        FullFrameRect rect = mExtRect;
        int textureId = mOesTextureId;
        float[] texMatrix = mTexMatrix;
        if (mRenderCallback != null) {
            int filtered = mRenderCallback.onRenderFrame(mOesTextureId, mTexMatrix, width, height);
            // The filter already applied the texture transform, so its 2D texture is drawn with
            // the 2D program and the identity matrix.
            if (filtered > 0) {
                rect = mRgbRect;
                textureId = filtered;
                texMatrix = GlUtil.IDENTITY_MATRIX;
            }
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
            // Clockwise turn that shows the frame upright (the front preview arrives mirrored).
            int turn = mFrontFacing ? (360 - (mCameraOrientation + mDisplayRotate) % 360) % 360
                    : (mCameraOrientation - mDisplayRotate + 360) % 360;
            // Example: front camera at orientation 270 with display rotation 0 gives turn 90; with
            // mLocalRotate 360, setMvp turns 270 counter-clockwise. A back camera at 90 with
            // display rotation 90 gives turn 0.
            setMvp(mLocalRotate - turn, width, height, mDisplayWidth, mDisplayHeight, mHorizontalFlip, false, false);
            draw(rect, textureId, texMatrix, mDisplayWidth, mDisplayHeight);
            mDisplaySurface.swapBuffers();
            // Fires once per window surface; prepareGL resets the flag when it makes a new one.
            if (!mFirstFrameShown) {
                mFirstFrameShown = true;
                mDelegate.onFirstCaptureFrameDisplay(width, height);
            }
        }
        // The output and the snapshot are drawn even when no view surface exists.
        drawOutput(rect, textureId, texMatrix, width, height, timestamp);
        if (mSnapshotCallback != null) {
            takeSnapshot(rect, textureId, texMatrix, width, height);
        }
    }

    /**
     * Sent frames are upright for the device (for the display's rotation when auto-rotate is on)
     * and not mirrored; mOutputRotate turns them further.
     */
    private void setOutputMvp(int width, int height, int outWidth, int outHeight, boolean flipY) {
        int deg = mAutoRotate ? mDisplayRotate : 0;
        // Example: a back camera at 90 with display rotation 0 gives turn 90 and angle 270. A
        // front camera at 270 with rotation 90 gives turn 0. mirrorFrame undoes the front camera's
        // mirror.
        int turn = (mFrontFacing ? mCameraOrientation + deg : mCameraOrientation - deg + 360) % 360;
        setMvp(mOutputRotate - turn, width, height, outWidth, outHeight, false, mFrontFacing, flipY);
    }

    private void drawOutput(FullFrameRect rect, int textureId, float[] texMatrix, int width, int height, long timestamp) {
        SurfaceProcessor output = mOutputSurface;
        if (output == null || mOutputConfigWidth <= 0 || mOutputConfigHeight <= 0) {
            return;
        }
        long now = System.nanoTime();
        // At 15 fps the interval is 66,666,666 ns; Math.max avoids dividing by a zero or negative
        // fps.
        long interval = 1000000000L / Math.max(mOutputFps, 1);
        if (now < mNextOutputNanos) {
            return;
        }
        // When more than one interval late, as on the first frame with 0, the schedule restarts
        // from now. Otherwise it advances by exactly one interval to hold the average rate: due at
        // 100 ms, a frame at 110 ms sets the next due time to 166.7 ms, not 176.7 ms.
        mNextOutputNanos = now - mNextOutputNanos > interval ? now + interval : mNextOutputNanos + interval;
        // With auto-rotate the output turns with the display: portrait or landscape.
        int outWidth = mOutputConfigWidth;
        int outHeight = mOutputConfigHeight;
        if (mAutoRotate) {
            boolean landscape = mDisplayRotate % 180 != 0;
            // Example: a 1280x720 config gives 1280x720 at display rotation 90 and 720x1280 at
            // rotation 0.
            outWidth = landscape ? Math.max(mOutputConfigWidth, mOutputConfigHeight) : Math.min(mOutputConfigWidth, mOutputConfigHeight);
            outHeight = landscape ? Math.min(mOutputConfigWidth, mOutputConfigHeight) : Math.max(mOutputConfigWidth, mOutputConfigHeight);
        }
        if (output.getWidth() != outWidth || output.getHeight() != outHeight || mForceOutputResolution) {
            mForceOutputResolution = false;
            output.setResolution(outWidth, outHeight);
        }
        // The delegate hears once per size; releaseGL resets these to 0 so a restart reports the
        // size again.
        if (outWidth != mOutputWidth || outHeight != mOutputHeight) {
            mOutputWidth = outWidth;
            mOutputHeight = outHeight;
            mDelegate.updateOutputResolution(mOutputConfigWidth, mOutputConfigHeight, outWidth, outHeight);
        }
        Surface target = output.getSurface();
        if (target != null) {
            if (target != mOutputTarget || mOutputWindow == null) {
                releaseOutputWindow();
                try {
                    mOutputWindow = new WindowSurface(mEglCore, target, false);
                    mOutputTarget = target;
                } catch (RuntimeException e) {
                    log("output surface failed: " + e.getMessage());
                    output.onSurfaceFailed();
                    return;
                }
            }
            mOutputWindow.makeCurrent();
            setOutputMvp(width, height, outWidth, outHeight, false);
            draw(rect, textureId, texMatrix, outWidth, outHeight);
            mOutputWindow.setPresentationTime(timestamp);
            mOutputWindow.swapBuffers();
            output.onSurfaceUpdated(timestamp);
            // Returns to the view or pbuffer surface, so the next updateTexImage and display draw
            // use it.
            makeCurrent();
        } else if (output instanceof TextureTransporter) {
            mFrameBuffer.bind(outWidth, outHeight);
            setOutputMvp(width, height, outWidth, outHeight, false);
            draw(rect, textureId, texMatrix, outWidth, outHeight);
            // Unbinding sends later draws back to the window surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            ((TextureTransporter) output).onTextureFrameCaptured(mFrameBuffer.mTextureId, outWidth, outHeight,
                    GlUtil.IDENTITY_MATRIX.clone(), timestamp);
        }
    }

    private void takeSnapshot(FullFrameRect rect, int textureId, float[] texMatrix, int width, int height) {
        LVSnapshotCallback callback = mSnapshotCallback;
        int w = mSnapshotWidth;
        int h = mSnapshotHeight;
        // Cleared before the size check, so a rejected request is not tried again on the next
        // frame.
        mSnapshotCallback = null;
        if (w <= 0 || h <= 0) {
            // A non-positive size reports -1 with no bitmap.
            callback.onCameraSnapshotComplete(-1, null);
            return;
        }
        mSnapshotBuffer.bind(w, h);
        // Turned upside down, so that glReadPixels' bottom-up rows come out top-down.
        setOutputMvp(width, height, w, h, true);
        draw(rect, textureId, texMatrix, w, h);
        // 4 bytes per RGBA pixel; 640x480 needs 1,228,800 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        callback.onCameraSnapshotComplete(0, bitmap);
    }

    private void drawRemoteFrame() {
        // mYuvProgram exists only for remote views, so local views never draw here.
        if (mEglCore == null || mDisplaySurface == null || mYuvProgram == 0) {
            return;
        }
        mDisplaySurface.makeCurrent();
        int width;
        int height;
        int rotation;
        float[] texMatrix = new float[16];
        synchronized (mI420Frame) {
            ByteBuffer data = mI420Frame.data();
            if (data == null) {
                return;
            }
            width = mI420Frame.width();
            height = mI420Frame.height();
            rotation = mI420Frame.rotationDegrees();
            // Example: 640x480 with yStride 640 and uvStride 320 gives ySize 307200, uvHeight 240
            // and uvSize 76800, so U starts at 307200 and V at 384000. An odd height of 481 gives
            // uvHeight 241.
            int ySize = mI420Frame.yStride() * height;
            int uvHeight = (height + 1) / 2;
            int uvSize = mI420Frame.uvStride() * uvHeight;
            // Rows are as long as the stride, which need not be a multiple of 4.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            uploadPlane(0, plane(data, 0, ySize), mI420Frame.yStride(), height);
            uploadPlane(1, plane(data, ySize, uvSize), mI420Frame.uvStride(), uvHeight);
            uploadPlane(2, plane(data, ySize + uvSize, uvSize), mI420Frame.uvStride(), uvHeight);
            // Only the width of each row is shown, not its padding.
            Matrix.setIdentityM(texMatrix, 0);
            // Example: width 630 with yStride 640 scales s by about 0.984.
            Matrix.scaleM(texMatrix, 0, (float) width / mI420Frame.yStride(), 1, 1);
        }
        // Row 0 sits at the quad's bottom, so the frame arrives upside down. Mirrored, that is the
        // frame turned 180 degrees, which its rotation (always 180) turns back; flipView mirrors it.
        setMvp(-rotation, width, height, mDisplayWidth, mDisplayHeight, mHorizontalFlip, true, false);
        GLES20.glViewport(0, 0, mDisplayWidth, mDisplayHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mYuvProgram);
        // Locations are looked up on every frame rather than cached.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mYuvProgram, "uMVPMatrix"), 1, false, mMvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mYuvProgram, "uTexMatrix"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(mYuvProgram, "aPosition");
        int coord = GLES20.glGetAttribLocation(mYuvProgram, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, mYuvRect.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                mYuvRect.getVertexStride(), mYuvRect.getVertexArray());
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, mYuvRect.getTexCoordStride(), mYuvRect.getTexCoordArray());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mYuvRect.getVertexCount());
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        GLES20.glUseProgram(0);
        mDisplaySurface.swapBuffers();
    }

    /**
     * duplicate and clear leave the shared buffer's position and limit unchanged; slice makes the
     * plane start at index 0 for glTexImage2D.
     */
    private static ByteBuffer plane(ByteBuffer data, int offset, int length) {
        ByteBuffer plane = data.duplicate();
        plane.clear();
        plane.position(offset);
        plane.limit(offset + length);
        return plane.slice();
    }

    /**
     * width is the row stride. The texture is respecified each frame, so a size change needs no
     * other step.
     */
    private void uploadPlane(int index, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }

    /**
     * Builds what is missing: EGL once there is a view surface, the view's window surface, then
     * the OES texture + SurfaceTexture for the camera (local) or the YUV program (remote).
     */
    private void prepareGL() {
        Surface surface = mPreviewSurface;
        // EGL is built only once a view Surface exists; until then the camera gets no texture.
        if (mEglCore == null) {
            if (surface == null) {
                return;
            }
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            mPbufferSurface = new EglSurfaceBase(mEglCore);
            mPbufferSurface.createOffscreenSurface(1, 1);
        }
        // When the view Surface changes (compared by reference), the old window surface is dropped
        // and one is built for the new Surface.
        if (mDisplaySurface != null && mDisplaySurface.mSurface != surface) {
            releaseDisplaySurface();
        }
        if (mDisplaySurface == null && surface != null) {
            mDisplaySurface = new WindowSurface(mEglCore, surface, false);
            // Later size changes arrive through sendUpdateDisplaySurfaceSize.
            mDisplayWidth = mDisplaySurface.getWidth();
            mDisplayHeight = mDisplaySurface.getHeight();
            mFirstFrameShown = false;
        }
        makeCurrent();
        log("prepareGL  isLocal: " + mIsLocal + ", display: " + mDisplayWidth + "x" + mDisplayHeight);
        if (mIsLocal) {
            if (LVDirectionUtils.windowDisplay != null) {
                mDisplayRotate = LVDirectionUtils.getRotation();
            }
            if (mExtRect == null) {
                mExtRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mRgbRect = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));
            }
            if (mSurfaceTexture == null) {
                mOesTextureId = mExtRect.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mOesTextureId);
                // The handler makes onFrameAvailable run on the render thread.
                mSurfaceTexture.setOnFrameAvailableListener(this, mRenderHandler);
            }
            // Tried again on each prepareGL until the camera accepts the texture.
            if (!mHasSetPreview) {
                mHasSetPreview = mDelegate.setPreviewTexture(mSurfaceTexture);
            }
        } else if (mYuvProgram == 0) {
            mYuvProgram = GlUtil.createProgram(Texture2dProgram.VERTEX_SHADER, YUV_FRAGMENT_SHADER);
            GLES20.glGenTextures(3, mYuvTextures, 0);
            GLES20.glUseProgram(mYuvProgram);
            String[] samplers = {"yTexture", "uTexture", "vTexture"};
            for (int i = 0; i < 3; i++) {
                // The program keeps these sampler units, so they are set once here and not per
                // frame.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(mYuvProgram, samplers[i]), i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            GLES20.glUseProgram(0);
        }
        // A frame that came before the surface is drawn now.
        if (!mIsLocal && mDisplaySurface != null) {
            drawRemoteFrame();
        }
    }

    private void releaseGL() {
        if (mEglCore == null) {
            return;
        }
        makeCurrent();
        // The filter frees its GL objects while the context is still current.
        if (mRenderCallback != null) {
            mRenderCallback.onRenderRelease();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            // The texture is deleted only after the SurfaceTexture that uses it is released.
            GLES20.glDeleteTextures(1, new int[]{mOesTextureId}, 0);
            mOesTextureId = 0;
        }
        if (mExtRect != null) {
            mExtRect.release(true);
            mRgbRect.release(true);
            mExtRect = null;
            mRgbRect = null;
        }
        if (mYuvProgram != 0) {
            GLES20.glDeleteProgram(mYuvProgram);
            GLES20.glDeleteTextures(3, mYuvTextures, 0);
            mYuvProgram = 0;
        }
        mFrameBuffer.release();
        mSnapshotBuffer.release();
        releaseOutputWindow();
        releaseDisplaySurface();
        // Every surface is released before the EglCore itself.
        mPbufferSurface.releaseEglSurface();
        mPbufferSurface = null;
        mEglCore.release();
        mEglCore = null;
        // The next prepareGL will hand a new SurfaceTexture to the camera.
        mHasSetPreview = false;
        // Reset so the first output after a restart reports its size and is not held back by the
        // old schedule.
        mOutputWidth = 0;
        mOutputHeight = 0;
        mNextOutputNanos = 0;
    }

    private void releaseDisplaySurface() {
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
            // The camera texture keeps updating against the pbuffer.
            makeCurrent();
        }
    }

    private void releaseOutputWindow() {
        if (mOutputWindow != null) {
            mOutputWindow.release();
            mOutputWindow = null;
            mOutputTarget = null;
        }
    }

    /**
     * Prefers the window surface; does nothing before EGL exists.
     */
    private void makeCurrent() {
        if (mDisplaySurface != null) {
            mDisplaySurface.makeCurrent();
        } else if (mPbufferSurface != null) {
            mPbufferSurface.makeCurrent();
        }
    }

    /**
     * Draws with mMvpMatrix as the last setMvp left it; the clear blacks out whatever the quad
     * does not cover.
     */
    private void draw(FullFrameRect rect, int textureId, float[] texMatrix, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        rect.drawFrame(textureId, texMatrix, rect.mRectDrawable, mMvpMatrix, null);
    }

    /**
     * mMvpMatrix: mirror the frame (mirrorFrame), turn it angle degrees counter-clockwise, scale it
     * to fill the target without distortion (cropping the overflow), then flip the target
     * horizontally (flipView) and vertically (flipY).
     */
    private void setMvp(int angle, int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                        boolean flipView, boolean mirrorFrame, boolean flipY) {
        // Negative angles are normalized; -90 becomes 270.
        int turn = ((angle % 360) + 360) % 360;
        // At 90 or 270 degrees the frame's width and height swap.
        float fw = turn % 180 == 0 ? frameWidth : frameHeight;
        float fh = turn % 180 == 0 ? frameHeight : frameWidth;
        float sx = 1f;
        float sy = 1f;
        // Any zero size leaves the scale at 1.
        if (fw > 0 && fh > 0 && viewWidth > 0 && viewHeight > 0) {
            // Example: a 1280x720 frame at turn 0 in a 1080x1920 view gives 2,457,600 > 777,600,
            // so sx is about 3.16 and the sides are cropped. At turn 90 both products are
            // 1,382,400, so sy stays 1 and the frame fits exactly.
            if (fw * viewHeight > fh * viewWidth) {
                sx = fw * viewHeight / (fh * viewWidth);
            } else {
                sy = fh * viewWidth / (fw * viewHeight);
            }
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        // Android Matrix multiplies on the right, so vertices are mirrored first, then rotated,
        // then scaled and flipped.
        Matrix.scaleM(mMvpMatrix, 0, flipView ? -sx : sx, flipY ? -sy : sy, 1f);
        Matrix.rotateM(mMvpMatrix, 0, turn, 0f, 0f, 1f);
        if (mirrorFrame) {
            Matrix.scaleM(mMvpMatrix, 0, -1f, 1f, 1f);
        }
    }

    private void post(Runnable task) {
        Handler handler = mRenderHandler;
        if (handler != null) {
            // Tasks are dropped while the thread is not running.
            handler.post(task);
        }
    }

    /**
     * Posts to the render thread, or runs here while it is not running.
     */
    private void runOnRender(Runnable task) {
        Handler handler = mRenderHandler;
        // post returns false while the looper is quitting; the task then runs on the caller's
        // thread.
        if (handler == null || !handler.post(task)) {
            task.run();
        }
    }

    private void log(String msg) {
        LMEngineLogger.log(TAG, "[" + mRenderId + "] " + msg);
    }
}
