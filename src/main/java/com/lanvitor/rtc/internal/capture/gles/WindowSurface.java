package com.lanvitor.rtc.internal.capture.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Recordable EGL window surface.
 * <p>
 * It's good practice to explicitly release() the surface, preferably from a "finally" block.
 */
public class WindowSurface extends EglSurfaceBase {
    /**
     * Only the Surface constructor sets this. It stays null for a SurfaceTexture, which makes
     * release() skip it and recreate() throw.
     */
    public Surface mSurface;
    public boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the given SurfaceTexture.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        super(eglCore);
        createWindowSurface(surfaceTexture);
    }

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        this.mReleaseSurface = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface.
     * <p>
     * The Surface itself is only released if this object was asked to do so on construction.
     */
    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                // The Surface is released only when mReleaseSurface was true at construction.
                // Otherwise the caller that owns it keeps it alive.
                mSurface.release();
            }
            mSurface = null;
        }
    }

    /**
     * Recreate the EGLSurface, using the new EglCore.  The caller should have already freed the old EGLSurface with releaseEglSurface().
     * <p>
     * This just creates a new EGLSurface for the Surface we were handed earlier; it is not supported for a SurfaceTexture.
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }

        // Replaces the EglCore inherited from EglSurfaceBase, so later surface calls go to the new
        // context.
        mEglCore = newEglCore;
        createWindowSurface(mSurface);
    }
}
