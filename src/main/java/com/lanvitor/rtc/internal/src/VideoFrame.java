package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A video frame: a pixel buffer (I420 in memory or a GL texture) with its rotation and timestamp.
 * Releasing the frame releases its buffer.
 */
public class VideoFrame {

    public interface Buffer {
        int getWidth();

        int getHeight();

        /**
         * The frame as I420 in memory. The result may be this buffer itself.
         */
        I420Buffer toI420();

        /**
         * Drops the caller's reference; the buffer's resources go once no reference is left.
         */
        void release();

        /**
         * The rectangle (cropX, cropY, cropWidth, cropHeight) of this buffer, scaled to
         * scaleWidth x scaleHeight, as a new buffer. This buffer itself is left as it is.
         */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES(GLES11Ext.GL_TEXTURE_EXTERNAL_OES),
            RGB(GLES20.GL_TEXTURE_2D);

            public final int glTarget;

            Type(int glTarget) {
                this.glTarget = glTarget;
            }

            public int getGlTarget() {
                return glTarget;
            }
        }

        Type getType();

        int getTextureId();

        /**
         * Transform from frame coordinates to texture coordinates, or null for none.
         */
        Matrix getTransformMatrix();
    }

    public Buffer mBuffer;
    public int mRotation;
    public long mTimestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }

    public void release() {
        mBuffer.release();
    }
}
