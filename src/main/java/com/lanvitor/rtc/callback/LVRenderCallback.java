package com.lanvitor.rtc.callback;

/**
 * Called by the local renderer on its render thread, with its GL context current, so that a
 * filter can process each camera frame before it is displayed and sent.
 */
public interface LVRenderCallback {

    /**
     * @param oesTextureId the camera frame (GL_TEXTURE_EXTERNAL_OES)
     * @param texMatrix    the SurfaceTexture's transform for it
     * @param width        frame width
     * @param height       frame height
     * @return a GL_TEXTURE_2D of width x height holding the processed frame (drawn instead of the
     * camera texture, with an identity texture matrix), or 0 to use the camera frame unchanged
     */
    int onRenderFrame(int oesTextureId, float[] texMatrix, int width, int height);

    /**
     * The render thread's GL context is being released: GL objects made in onRenderFrame are gone.
     */
    void onRenderRelease();
}
