package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GL texture frame. toI420 runs the YuvConverter on the handler's thread, where the texture's
 * EGL context is current. Counted references: crops hold their parent until they are released.
 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {

    public final int mWidth;
    public final int mHeight;
    public final Type mType;
    public final int mId;
    public final Matrix mTransformMatrix;
    public final Handler mToI420Handler;
    public final YuvConverter mYuvConverter;
    public final Runnable mReleaseCallback;
    public final AtomicInteger mRefCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        mWidth = width;
        mHeight = height;
        mType = type;
        mId = id;
        mTransformMatrix = transformMatrix;
        mToI420Handler = toI420Handler;
        mYuvConverter = yuvConverter;
        mReleaseCallback = releaseCallback;
    }

    @Override
    public int getTextureId() {
        return mId;
    }

    @Override
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    /**
     * Converts on the handler's thread, waiting for it when called from another thread.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        if (Looper.myLooper() == mToI420Handler.getLooper()) {
            return mYuvConverter.convert(this);
        }
        FutureTask<VideoFrame.I420Buffer> task = new FutureTask<>(() -> mYuvConverter.convert(this));
        mToI420Handler.post(task);
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void retain() {
        mRefCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (mRefCount.decrementAndGet() == 0 && mReleaseCallback != null) {
            mReleaseCallback.run();
        }
    }

    /**
     * Same texture, with the crop folded into the transform matrix; scaling happens when the
     * texture is drawn (toI420 draws at scaleWidth x scaleHeight).
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        Matrix crop = new Matrix();
        // Frame rows run top-down, texture y runs bottom-up, so the offset is taken from the bottom.
        crop.preTranslate(cropX / (float) mWidth, (mHeight - cropY - cropHeight) / (float) mHeight);
        crop.preScale(cropWidth / (float) mWidth, cropHeight / (float) mHeight);
        Matrix matrix = mTransformMatrix == null ? new Matrix() : new Matrix(mTransformMatrix);
        matrix.preConcat(crop);
        retain();
        return new TextureBufferImpl(scaleWidth, scaleHeight, mType, mId, matrix, mToI420Handler, mYuvConverter, this::release);
    }
}
