package com.lanvitor.rtc.internal.src;

import android.opengl.EGLContext;

/**
 * Holds the EGL context of the capture thread, which a hardware encoder shares to read captured
 * textures. Null when no texture capture is running.
 */
public class HardwareVideoEncoder {

    public static volatile EGLContext sSharedContext;

    public static void setEGLContext(EGLContext eglContext) {
        sSharedContext = eglContext;
    }
}
