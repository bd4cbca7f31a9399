package com.lanvitor.rtc.internal.render;

import static com.lanvitor.rtc.MainLooperWait.await;
import static com.lanvitor.rtc.MainLooperWait.idle;
import static com.lanvitor.rtc.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.LVRTCEngineRoomTest;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.capture.Camera1Capture;
import com.lanvitor.rtc.internal.capture.Camera2Capture;
import com.lanvitor.rtc.internal.capture.CaptureClient;
import com.lanvitor.rtc.internal.capture.CameraHelper;
import com.lanvitor.rtc.internal.capture.CaptureRenderProxy;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.render.LVDisplayView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 15, 16, 20 and the remote views of job 6 through LVRTCEngine / CaptureRenderProxy. The
 * device is Robolectric's: camera2 shadows (front camera "0", back "1"), fake EGL/GLES that draw
 * nothing; the test stands in for the window (a SurfaceHolder with a Surface) and for the camera
 * producing a frame (SurfaceTexture's native frame callback).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRenderTest {
    static int rooms;

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<LVRTCEngine> engines = new ArrayList<>();
    final String room = "video" + (++rooms);

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 270);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 90);
        CaptureClient.mInstance = null;
    }

    @After
    public void tearDown() {
        for (LVRTCEngine e : engines) {
            e.logoutRoom(null);
            e.unInitSDK();
        }
    }

    /** A camera2 camera with 1280x720 and 640x480 outputs. */
    void addCamera(String id, int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        StreamConfiguration[] cfg = new StreamConfiguration[4];
        StreamConfigurationDuration[] dur = new StreamConfigurationDuration[4];
        for (int i = 0; i < 4; i++) {
            int format = i < 2 ? 0x22 /* SurfaceTexture */ : ImageFormat.YUV_420_888;
            int w = i % 2 == 0 ? 1280 : 640, h = i % 2 == 0 ? 720 : 480;
            cfg[i] = new StreamConfiguration(format, w, h, false);
            dur[i] = new StreamConfigurationDuration(format, w, h, 33333333L);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(cfg, dur, dur,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    LVRTCEngine engine() {
        LVRTCEngine e = new LVRTCEngine(ctx);
        engines.add(e);
        return e;
    }

    /** Signed in and in this test's room; a host publishes. */
    LVRTCEngine member(String uid) {
        LVRTCEngine e = engine();
        int[] r = {-1, -1};
        e.auth(LVRTCEngineRoomTest.APP, LVRTCEngineRoomTest.KEY, uid, c -> r[0] = c);
        await(() -> r[0] != -1);
        e.loginRoom(room, uid, uid.startsWith("H"), false, (c, list) -> r[1] = c);
        await(() -> r[1] != -1);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(r[0], r[1]));
        if (uid.startsWith("H")) {
            e.startPublishing();
        }
        return e;
    }

    /** The window of a display view: its holder callbacks get a surface of w x h. */
    static void showSurface(View view, int w, int h) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback cb : shadowOf((LVDisplaySurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        }
    }

    /** The camera produced a frame into the texture. */
    static void cameraFrame(SurfaceTexture st) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
    }

    /** Camera frames (the output takes at most its fps) until cond holds. */
    static boolean frameUntil(LVVideoRenderer r, BooleanSupplier cond) {
        cameraFrame(r.mSurfaceTexture);
        return cond.getAsBoolean();
    }

    /** Local view + camera started; returns its renderer once the camera previews into it. */
    LVVideoRenderer preview(LVRTCEngine e, FrameLayout box) {
        e.addDisplayView(ctx, new LVDisplayView().setUid("me").setLayoutContainer(box).isLocalPreviewView(true));
        LVVideoRenderer r = e.mCaptureRenderProxy.mLocalPreviewRenderer;
        assertNotNull(r);
        e.startCapture();
        await(() -> box.getChildCount() == 1); // the capture report made the view
        showSurface(box.getChildAt(0), 720, 1280);
        Camera2Capture cam = (Camera2Capture) e.mCaptureRenderProxy.mCameraCapture;
        await(cam::isWorking); // the renderer's texture reached the camera and a session runs
        assertSame(r.mSurfaceTexture, cam.mPreviewSurfaceTexture);
        return r;
    }

    // job 15: camera, local preview, frames to the engine, switch, stop, remove
    @Test
    public void cameraAndLocalPreview() {
        LVRTCEngine host = member("H1"), guest = member("G1");
        guest.addDisplayView(ctx, new LVDisplayView().setUid("H1").setLayoutContainer(new FrameLayout(ctx)));
        assertTrue(guest.startPlayingStream("H1"));
        CaptureRenderProxy p = host.mCaptureRenderProxy, gp = guest.mCaptureRenderProxy;
        FrameLayout box = new FrameLayout(ctx);
        LVVideoRenderer r = preview(host, box);
        Camera2Capture cam = (Camera2Capture) p.mCameraCapture;
        // the front camera's report: size (1280x720 for the asked 640x360), orientation, AV config
        assertEquals(Arrays.asList(1280, 720, 270), Arrays.asList(r.mCaptureWidth, r.mCaptureHeight, r.mCameraOrientation));
        assertEquals(1280, host.getAVConfig().getVideoCaptureWidth());
        // a camera frame goes into the I420 reader at the output size (portrait, auto-rotated)
        await(() -> frameUntil(r, () -> p.mI420Reader.getWidth() == 360 && p.mI420Reader.getHeight() == 640));
        // what the reader hands on reaches the engine, which sends it to the guest playing H1
        p.mI420Reader.notifyFrameListeners(new I420Frame(360, 640));
        assertEquals(Arrays.asList("H1", 360, 640), Arrays.asList(gp.remoteI420Frame.id(),
                gp.remoteI420Frame.width(), gp.remoteI420Frame.height()));
        // without auto-rotation the output keeps the configured landscape size; a new config resizes it
        host.enableVideoAutoRotation(false);
        await(() -> frameUntil(r, () -> p.mI420Reader.getWidth() == 640 && p.mI420Reader.getHeight() == 360));
        host.setAVConfig(new LVAVConfig(LVAVConfig.PROFILE_180P));
        await(() -> frameUntil(r, () -> p.mI420Reader.getWidth() == 320 && p.mI420Reader.getHeight() == 180));

        assertTrue(p.switchCameraWithFacing(LVConstants.LVRTCCameraPosition.BACK.value()));
        assertFalse(p.switchCameraWithFacing(LVConstants.LVRTCCameraPosition.BACK.value()));
        await(() -> "1".equals(cam.mCameraId) && cam.isWorking() && r.mCameraOrientation == 90);

        host.stopCapture();
        assertNull(r.mRenderThread);
        assertNull(p.mI420Reader);
        await(() -> cam.mCameraDevice == null);
        // a restart previews into the kept view again and sends frames again
        gp.remoteI420Frame.id(null);
        host.startCapture();
        await(() -> cam.isWorking() && r.mSurfaceTexture == cam.mPreviewSurfaceTexture);
        p.mI420Reader.notifyFrameListeners(new I420Frame(360, 640));
        assertEquals("H1", gp.remoteI420Frame.id());

        host.removeDisplayView("me");
        assertEquals(0, box.getChildCount());
        assertNull(p.mLocalPreviewRenderer);
        assertNull(r.mRenderThread);
    }

    // texture input: after stopCapture and startCapture, camera frames reach the engine again
    @Test
    public void textureInputRestart() {
        LVRTCEngine host = member("H1");
        LVVideoStatistic[] stat = {null};
        host.setLiveRoomCallback((LVRTCCallback) Proxy.newProxyInstance(LVRTCCallback.class.getClassLoader(),
                new Class<?>[]{LVRTCCallback.class}, (o, m, a) -> {
                    if (m.getName().equals("onPublishQualityUpdate") && ((LVVideoStatistic) a[0]).videoEncodeFrames > 0) {
                        stat[0] = (LVVideoStatistic) a[0];
                    }
                    return null;
                }));
        host.setPublishQualityMonitorCycle(50);
        host.mCaptureRenderProxy.isTextureInput(true);
        LVVideoRenderer r = preview(host, new FrameLayout(ctx));
        Camera2Capture cam = (Camera2Capture) host.mCaptureRenderProxy.mCameraCapture;
        await(() -> frameUntil(r, () -> stat[0] != null)); // counted by the engine
        host.stopCapture();
        idle(200); // statistics of frames from before the stop
        stat[0] = null;
        host.startCapture();
        await(() -> cam.isWorking() && r.mSurfaceTexture == cam.mPreviewSurfaceTexture);
        await(() -> frameUntil(r, () -> stat[0] != null));
    }

    // job 16: the beauty levels reach the filter that the renderer runs on each camera frame
    @Test
    public void beauty() {
        LVRTCEngine e = engine();
        LVVideoRenderer r = preview(e, new FrameLayout(ctx));
        BeautyFilterManager filter = e.mBeautyFilterManager;
        cameraFrame(r.mSurfaceTexture);
        await(() -> r.mOutputWidth > 0); // drawn and sent
        assertEquals(0, filter.mFrameBuffer.mTextureId); // all zero: the camera texture passes unchanged
        e.getLVBeautyManager().setBeautyLevel(0.6f);
        e.getLVBeautyManager().setBrightLevel(0.3f);
        e.getLVBeautyManager().setToneLevel(0.2f);
        assertEquals(Arrays.asList(0.6f, 0.3f, 0.2f), Arrays.asList(filter.mBeautyLevel, filter.mBrightLevel, filter.mToneLevel));
        cameraFrame(r.mSurfaceTexture);
        await(() -> filter.mFrameBuffer.mWidth == 1280 && filter.mFrameBuffer.mHeight == 720); // a framebuffer of the frame's size
        assertTrue(filter.mFrameBuffer.mTextureId != 0);
        e.stopCapture(); // the render thread's GL goes, and the filter's with it
        assertEquals(0, filter.mFrameBuffer.mTextureId);
    }

    // job 20: -1 when not capturing, else the next frame as a Bitmap of the asked size, on main
    @Test
    public void cameraSnapshot() {
        LVRTCEngine e = engine();
        CaptureRenderProxy p = e.mCaptureRenderProxy;
        int[] code = {1};
        p.takeCameraSnapshot(90, 160, (c, b) -> code[0] = c);
        assertEquals(-1, code[0]);
        LVVideoRenderer r = preview(e, new FrameLayout(ctx));
        Bitmap[] shot = {null};
        Thread[] on = {null};
        p.takeCameraSnapshot(90, 160, (c, b) -> {
            shot[0] = b;
            on[0] = Thread.currentThread();
        });
        cameraFrame(r.mSurfaceTexture);
        await(() -> shot[0] != null);
        assertEquals(Arrays.asList(90, 160), Arrays.asList(shot[0].getWidth(), shot[0].getHeight()));
        assertSame(Looper.getMainLooper().getThread(), on[0]);
    }

    // job 6, display part: a played user's frames reach the renderer of the view added for them
    @Test
    public void remoteView() {
        LVRTCEngine host = member("H1"), guest = member("G1");
        assertTrue(guest.startPlayingStream("H1"));
        FrameLayout box = new FrameLayout(ctx);
        guest.addDisplayView(ctx, new LVDisplayView().setUid("H1").setLayoutContainer(box));
        LVVideoRenderer r = guest.mCaptureRenderProxy.mDisplayViewMap.get("H1").getDisplayRender();
        showSurface(box.getChildAt(0), 320, 240);
        await(() -> r.mYuvProgram != 0 && r.mDisplaySurface != null);
        ByteBuffer frame = ByteBuffer.allocateDirect(32 * 16 * 3 / 2);
        frame.put(0, (byte) 7);
        host.sendVideoFrame(frame, 32, 16, 0, LVConstants.VideoFrameType.VF_I420, 1, "");
        await(() -> r.mI420Frame.width() == 32 && r.mI420Frame.height() == 16);
        assertEquals(7, r.mI420Frame.data().get(0));
        guest.removeDisplayView("H1");
        assertEquals(0, box.getChildCount());
        assertNull(r.mRenderThread);
    }

    // rules: one view per container, rotations stored inverted, oversized remote frames dropped
    @Test
    public void displayRules() {
        LVRTCEngine e = engine();
        CaptureRenderProxy p = e.mCaptureRenderProxy;
        FrameLayout box = new FrameLayout(ctx);
        e.addDisplayView(ctx, new LVDisplayView().setUid("A").setLayoutContainer(box));
        e.addDisplayView(ctx, new LVDisplayView().setUid("B").setLayoutContainer(box));
        assertEquals(Collections.singleton("A"), p.mDisplayViewMap.keySet());
        assertEquals(1, box.getChildCount());

        e.addDisplayView(ctx, new LVDisplayView().setUid("me").setLayoutContainer(new FrameLayout(ctx)).isLocalPreviewView(true));
        e.setLocalVideoRotation(LVConstants.LVVideoRotation.ROTATION_90);
        e.setOutputVideoRotation(LVConstants.LVVideoRotation.ROTATION_90);
        assertEquals(Arrays.asList(270, 270), Arrays.asList(p.mLocalVideoRotation, p.mOutputVideoRotation));
        LVVideoRenderer local = p.mLocalPreviewRenderer;
        await(() -> local.mLocalRotate == 270 && local.mOutputRotate == 270);

        LVVideoRenderer a = p.mDisplayViewMap.get("A").getDisplayRender();
        p.onDisplayFrame(ByteBuffer.allocateDirect(16 * 8 * 3 / 2 + 1), 16, 8, 16, "A", "");
        assertNull(p.remoteI420Frame.id());
        p.onDisplayFrame(ByteBuffer.allocateDirect(16 * 8 * 3 / 2), 16, 8, 16, "A", "");
        assertEquals("A", p.remoteI420Frame.id());
        await(() -> a.mI420Frame.width() == 16);
    }

    // rules: a remote frame sent upright shows upright; the view's flip mirrors it
    @Test
    public void remoteFrameUpright() {
        LVRTCEngine e = engine();
        for (boolean flip : new boolean[]{false, true}) {
            FrameLayout box = new FrameLayout(ctx);
            e.addDisplayView(ctx, new LVDisplayView().setUid("R" + flip).setLayoutContainer(box).isFlippedHorizontally(flip));
            LVVideoRenderer r = e.mCaptureRenderProxy.mDisplayViewMap.get("R" + flip).getDisplayRender();
            showSurface(box.getChildAt(0), 320, 240);
            await(() -> r.mYuvProgram != 0 && r.mDisplaySurface != null);
            e.mCaptureRenderProxy.onDisplayFrame(ByteBuffer.allocateDirect(32 * 16 * 3 / 2), 32, 16, 32, "R" + flip, "");
            // the top-left pixel (texel 0, 0) is at the quad's vertex (-1, -1); where the render thread's matrix puts it
            float[] at = new float[4];
            waitFor(() -> {
                Matrix.multiplyMV(at, 0, r.mMvpMatrix, 0, new float[]{-1, -1, 0, 1}, 0);
                return at[0] > 0 == flip && at[1] > 0;
            }, 2000);
            assertEquals("flip " + flip + ": [right, top]", Arrays.asList(flip, true), Arrays.asList(at[0] > 0, at[1] > 0));
        }
    }

    /** GLES20 that keeps, by viewport size, the first matrix (the MVP) set after each glViewport. */
    @Implements(GLES20.class)
    public static class MvpGLES20 extends ShadowGLES20 {
        static final Map<String, float[]> MVP = new ConcurrentHashMap<>();
        static volatile String viewport;

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            viewport = width + "x" + height;
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            if (viewport != null) {
                MVP.put(viewport, Arrays.copyOfRange(value, offset, offset + 16));
                viewport = null;
            }
        }
    }

    /** A camera thread's handler that runs each task as soon as it is posted, before the caller goes on. */
    static Handler runAtOnce(Looper looper) {
        return new Handler(looper) {
            @Override
            public boolean sendMessageAtTime(Message msg, long when) {
                ConditionVariable ran = new ConditionVariable();
                boolean sent = super.sendMessageAtTime(msg, when) && super.sendMessageAtTime(Message.obtain(this, ran::open), when);
                if (Looper.myLooper() != getLooper()) {
                    ran.block(5000);
                }
                return sent;
            }
        };
    }

    /** Where the texel corners (0, 0) and (1, 0), at the quad's (-1, -1) and (1, -1), land: [left, top] each. */
    static List<Boolean> corners(float[] mvp, boolean mirror) {
        List<Boolean> out = new ArrayList<>();
        for (float x : new float[]{-1, 1}) {
            float[] at = new float[4];
            Matrix.multiplyMV(at, 0, mvp, 0, new float[]{x, -1, 0, 1}, 0);
            out.add(at[0] < 0 != mirror);
            out.add(at[1] > 0);
        }
        return out;
    }

    // rules: the back camera's preview shows what is sent, the front camera's shows it mirrored
    @Test
    @Config(shadows = MvpGLES20.class)
    public void localPreviewMatchesOutput() {
        LVRTCEngine e = engine();
        LVVideoRenderer r = preview(e, new FrameLayout(ctx));
        Camera2Capture cam = (Camera2Capture) e.mCaptureRenderProxy.mCameraCapture;
        r.sendUpdateDisplaySurfaceSize(720, 1280); // the host's EGL window reports 0x0
        for (boolean front : new boolean[]{true, false}) {
            if (!front) {
                cam.mWorkHandler = runAtOnce(cam.mWorkThread.getLooper()); // the capture report comes before the switch returns
                assertTrue(e.mCaptureRenderProxy.switchCameraWithFacing(LVConstants.LVRTCCameraPosition.BACK.value()));
                await(() -> r.mCameraOrientation == 90 && !r.mFrontFacing && cam.isWorking());
            }
            MvpGLES20.MVP.clear();
            // the preview is drawn at the view's size, the output at the sent size
            await(() -> frameUntil(r, () -> MvpGLES20.MVP.containsKey("720x1280") && MvpGLES20.MVP.containsKey("360x640")));
            assertEquals("front " + front, corners(MvpGLES20.MVP.get("360x640"), front),
                    corners(MvpGLES20.MVP.get("720x1280"), false));
        }
    }

    // unInitSDK with a remote view registered: the view leaves its container, its renderer stops
    @Test
    public void releaseRemovesRemoteViews() {
        LVRTCEngine e = engine();
        FrameLayout box = new FrameLayout(ctx);
        e.addDisplayView(ctx, new LVDisplayView().setUid("R").setLayoutContainer(box));
        LVVideoRenderer r = e.mCaptureRenderProxy.mDisplayViewMap.get("R").getDisplayRender();
        e.unInitSDK();
        assertEquals(0, box.getChildCount());
        assertNull(r.mRenderThread);
    }

    /** A camera reporting no hardware level makes the program take Camera1: front camera 0 (270), back 1 (90). */
    Camera1Capture camera1() {
        shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera("2", ShadowCameraCharacteristics.newCameraCharacteristics());
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = id == 0 ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        CameraHelper.numberOfCameras = -1;
        return (Camera1Capture) CaptureClient.getInstance(ctx);
    }

    // capture: a size differing from the asked one in height only is a change; Camera1 switched by id
    // opens that camera and previews into the texture again
    @Test
    public void captureSizeAndCamera1Switch() {
        List<String> sizes = new CopyOnWriteArrayList<>();
        Camera2Capture cam2 = new Camera2Capture(ctx);
        Camera1Capture cam = camera1();
        cam2.setCaptureResolution(1280, 800); // Camera2 takes 1280x720, Camera1 640x480
        cam.setCaptureResolution(640, 360);
        for (CaptureClient c : new CaptureClient[]{cam2, cam}) {
            c.setOnCaptureParamsUpdateCallback((change, w, h, o) -> sizes.add(w + "x" + h + " " + change));
            c.startCapture();
        }
        SurfaceTexture st = new SurfaceTexture(0);
        cam.setPreviewTexture(false, st);
        await(() -> cam.mIsPreviewing && sizes.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("1280x720 true", "640x480 true")), new HashSet<>(sizes));
        cam2.release();
        cam.mWorkHandler = runAtOnce(cam.mWorkThread.getLooper());
        cam.switchCameraWithId(1, true);
        assertTrue("camera 1 opened", waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1, 5000));
        assertTrue("previewing again", waitFor(() -> cam.mIsPreviewing && cam.mPreviewSurfaceTexture == st, 5000));
        cam.release();
        CaptureClient.mInstance = null;
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    // capture errors reach the error callback: Camera2 without the permission, Camera1 failing to open
    @Test
    @Config(shadows = BusyCamera.class)
    public void captureOpenErrors() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        for (CaptureClient c : new CaptureClient[]{new Camera2Capture(ctx), camera1()}) {
            c.setCaptureErrorCallback(codes::add);
            c.startCapture();
        }
        waitFor(() -> codes.size() == 2, 5000);
        assertEquals(new HashSet<>(Arrays.asList(CaptureClient.ERROR_START_PREVIEW, CaptureClient.ERROR_OPEN_CAMERA)), new HashSet<>(codes));
        CaptureClient.mInstance = null;
    }

    // Camera2: a camera without fps ranges previews; a device that opens after the stop is closed
    @Test
    public void camera2NoFpsRangesAndStopWhileOpening() throws Exception {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, null);
        LVRTCEngine e = engine();
        preview(e, new FrameLayout(ctx));
        Camera2Capture cam = (Camera2Capture) e.mCaptureRenderProxy.mCameraCapture;
        e.stopCapture();
        await(() -> cam.mCameraDevice == null);
        ConditionVariable hold = new ConditionVariable();
        cam.mWorkHandler.post(() -> hold.block(5000)); // the camera thread is busy: the open is still pending at the stop
        e.startCapture();
        e.stopCapture();
        hold.open();
        for (int i = 0; i < 2; i++) { // the second mark runs after the device's arrival, queued during the first
            ConditionVariable ran = new ConditionVariable();
            cam.mWorkHandler.post(ran::open);
            assertTrue(ran.block(5000));
        }
        assertNull(cam.mCameraDevice);
    }
}
