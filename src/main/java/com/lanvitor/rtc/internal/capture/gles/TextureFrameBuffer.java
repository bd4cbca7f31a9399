package com.lanvitor.rtc.internal.capture.gles;

import android.opengl.GLES20;

/**
 * An offscreen target: an RGBA GL_TEXTURE_2D of a size with a framebuffer attached to it. Made on
 * the first bind, made again when the size changes; use it on the thread of its EGL context.
 */
public class TextureFrameBuffer {
    public int mFrameBufferId;
    public int mTextureId;
    public int mWidth;
    public int mHeight;

    /**
     * Binds the framebuffer, first (re)creating it and its texture when the size has changed.
     */
    public void bind(int width, int height) {
        if (mFrameBufferId == 0 || width != mWidth || height != mHeight) {
            release();
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mTextureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glGenFramebuffers(1, ids, 0);
            mFrameBufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mTextureId, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                throw new IllegalStateException("Framebuffer not complete: 0x" + Integer.toHexString(status));
            }
            mWidth = width;
            mHeight = height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
    }

    /**
     * Deletes the framebuffer and its texture; the next bind makes them again.
     */
    public void release() {
        if (mFrameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mFrameBufferId = 0;
            mTextureId = 0;
        }
    }
}
