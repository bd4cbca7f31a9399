/*
 * Holds a planar I420 image in a direct ByteBuffer: a full-resolution Y plane, then U and V planes
 * at half width and half height, rounded up. resize derives strides and plane sizes and allocates
 * the buffer. The fluent setters return this for chaining.
 */
package com.lanvitor.rtc.internal.base;

import com.lanvitor.rtc.LVConstants;

import java.nio.ByteBuffer;

public class I420Frame extends Frame {

    /**
     * Hides Frame.EOS; the two constants are different objects.
     */
    public static final I420Frame EOS = new I420Frame();

    public ByteBuffer mBuffer;
    public int mFormat;
    public int mHeight;
    public String mId;
    public int mRotationDegrees;
    public int mSize;
    public int mUVStride;
    public int mWidth;
    public int mYStride;

    /**
     * With zero size no buffer is allocated, so data() returns null and size() returns 0.
     */
    public I420Frame() {
        this(0, 0);
    }

    public I420Frame(int width, int height) {
        super(null, 0, StreamType.VIDEO);
        mFormat = LVConstants.VideoFrameType.VF_I420;
        resize(width, height);
    }

    public ByteBuffer data() {
        return mBuffer;
    }

    public int format() {
        return mFormat;
    }

    public int height() {
        return mHeight;
    }

    public String id() {
        return mId;
    }

    public I420Frame id(String id) {
        mId = id;
        return this;
    }

    public I420Frame resize(int width, int height) {
        return resize(width, height, width);
    }

    public I420Frame resize(int width, int height, int stride) {
        // Example: width 5, height 3, stride 4 gives Y stride 5 (a smaller stride is raised to the
        // width), UV stride 3, a 15-byte Y plane and two 6-byte chroma planes, 27 in total. A
        // width or height of zero or less nulls mBuffer but keeps the earlier width, height,
        // strides and mSize.
        ByteBuffer buffer = null;
        int w = width;
        int h = height;
        int s = stride;

        if (w > 0 && h > 0) {
            // Same geometry keeps the existing buffer and its contents, if it has one.
            if (w == mWidth && h == mHeight && mYStride == s && mBuffer != null) {
                return this;
            }

            mWidth = w;
            mHeight = h;

            mYStride = (s > w ? s : w);
            mUVStride = (mYStride + 1) / 2;

            int size_y = mYStride * h;
            int size_u = mUVStride * ((h + 1) / 2);
            int size_v = size_u;
            mSize = size_y + size_u + size_v;

            buffer = ByteBuffer.allocateDirect(mSize);
        }

        mBuffer = buffer;
        return this;
    }

    public int rotationDegrees() {
        return mRotationDegrees;
    }

    public I420Frame rotationDegrees(int degrees) {
        mRotationDegrees = degrees;
        return this;
    }

    @Override
    public int size() {
        return mSize;
    }

    public int uvStride() {
        return mUVStride;
    }

    public int width() {
        return mWidth;
    }

    public int yStride() {
        return mYStride;
    }
}
