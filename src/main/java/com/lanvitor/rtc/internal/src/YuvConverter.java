package com.lanvitor.rtc.internal.src;

import android.opengl.GLES20;

import com.lanvitor.rtc.internal.capture.gles.Drawable2d;
import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.capture.gles.Texture2dProgram;
import com.lanvitor.rtc.internal.capture.gles.TextureFrameBuffer;

import java.nio.ByteBuffer;

/**
 * RGB texture to I420: draws the texture into an offscreen RGBA framebuffer, reads it back with
 * glReadPixels and converts with YuvHelper. Call it on the thread where the texture's EGL context
 * is current; GL objects are made on first use.
 */
public class YuvConverter {

    // Flips y, so glReadPixels (bottom row first) gives the frame's top row first.
    public static final float[] FLIP_Y_MATRIX = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1,
    };

    public final Drawable2d mRect = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    public Texture2dProgram mRgbProgram;
    public final TextureFrameBuffer mFrameBuffer = new TextureFrameBuffer();
    public ByteBuffer mRgba;

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if (mRgbProgram == null) {
            mRgbProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        }
        float[] texMatrix = buffer.getTransformMatrix() == null ? GlUtil.IDENTITY_MATRIX
                : RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.getTransformMatrix());

        mFrameBuffer.bind(width, height);
        mRgbProgram.draw(FLIP_Y_MATRIX, mRect.getVertexArray(), 0, mRect.getVertexCount(), mRect.getCoordsPerVertex(),
                mRect.getVertexStride(), texMatrix, mRect.getTexCoordArray(), buffer.getTextureId(),
                mRect.getTexCoordStride(), new float[]{0, 0, width, height});
        if (mRgba == null || mRgba.capacity() < width * height * 4) {
            mRgba = ByteBuffer.allocateDirect(width * height * 4);
        }
        mRgba.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mRgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("YuvConverter.convert");

        I420BufferImpl i420 = I420BufferImpl.allocate(width, height);
        YuvHelper.RGBAToI420(i420.mData, mRgba, width * 4, width, height);
        return i420;
    }
}
