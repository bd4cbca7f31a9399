package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * A video frame: a pixel buffer (I420 in memory or a GL texture).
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
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            RGB
        }

        int getTextureId();

        /**
         * Transform from frame coordinates to texture coordinates, or null for none.
         */
        Matrix getTransformMatrix();
    }

    public Buffer mBuffer;

    public VideoFrame(Buffer buffer) {
        mBuffer = buffer;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public void release() {
        mBuffer.release();
    }
}
