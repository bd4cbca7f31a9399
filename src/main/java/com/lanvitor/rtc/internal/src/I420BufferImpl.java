package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/**
 * I420 planes in Java memory (YuvConverter's output and the result of cropAndScale).
 */
public class I420BufferImpl implements VideoFrame.I420Buffer {

    public final int mWidth;
    public final int mHeight;
    public final ByteBuffer mDataY;
    public final ByteBuffer mDataU;
    public final ByteBuffer mDataV;
    public final int mStrideY;
    public final int mStrideU;
    public final int mStrideV;
    // The whole Y, U, V block of allocate(); null for planes handed in separately.
    public ByteBuffer mData;

    public I420BufferImpl(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                          ByteBuffer dataV, int strideV) {
        mWidth = width;
        mHeight = height;
        mDataY = dataY;
        mDataU = dataU;
        mDataV = dataV;
        mStrideY = strideY;
        mStrideU = strideU;
        mStrideV = strideV;
    }

    /**
     * One direct buffer holding Y, U and V back to back, as YuvHelper.RGBAToI420 writes them.
     */
    public static I420BufferImpl allocate(int width, int height) {
        int chromaStride = (width + 1) / 2;
        int sizeY = width * height;
        int sizeUV = chromaStride * ((height + 1) / 2);
        ByteBuffer data = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
        I420BufferImpl buffer = new I420BufferImpl(width, height, slice(data, 0, sizeY), width,
                slice(data, sizeY, sizeUV), chromaStride, slice(data, sizeY + sizeUV, sizeUV), chromaStride);
        buffer.mData = data;
        return buffer;
    }

    private static ByteBuffer slice(ByteBuffer data, int offset, int size) {
        ByteBuffer dup = data.duplicate();
        dup.position(offset).limit(offset + size);
        return dup.slice();
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    // Each getter returns a fresh view, so reading it does not move the planes' positions.
    @Override
    public ByteBuffer getDataY() {
        return mDataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return mDataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return mDataV.slice();
    }

    @Override
    public int getStrideY() {
        return mStrideY;
    }

    /**
     * Already I420: returns this buffer, covered by the caller's own release.
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        return this;
    }

    /**
     * Java memory: nothing to free.
     */
    @Override
    public void release() {
    }

    /**
     * Copies the crop rectangle into a new buffer, nearest-neighbour scaled (pixel centres).
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        I420BufferImpl out = allocate(scaleWidth, scaleHeight);
        scalePlane(mDataY, mStrideY, cropX, cropY, cropWidth, cropHeight, out.mDataY, out.mStrideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2;
        int ch = (scaleHeight + 1) / 2;
        int srcCw = (cropWidth + 1) / 2;
        int srcCh = (cropHeight + 1) / 2;
        scalePlane(mDataU, mStrideU, cropX / 2, cropY / 2, srcCw, srcCh, out.mDataU, out.mStrideU, cw, ch);
        scalePlane(mDataV, mStrideV, cropX / 2, cropY / 2, srcCw, srcCh, out.mDataV, out.mStrideV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int srcW, int srcH,
                                   ByteBuffer dst, int dstStride, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int sy = y0 + (2 * y + 1) * srcH / (2 * dstH);
            for (int x = 0; x < dstW; x++) {
                int sx = x0 + (2 * x + 1) * srcW / (2 * dstW);
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
