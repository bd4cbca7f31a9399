/*
 * Another RGBA_8888 ImageReader processor, but this one converts each image to I420 directly on
 * the ImageSaver handler thread, into a pooled frame sized from the image. Each frame is offered
 * to a deque bounded at three; a separate output thread blocks on that deque, notifies listeners,
 * then recycles the frame into a static free list capped at 16. The volatile running flag ties the
 * threads together. onStart sets it before starting the output thread, the handler thread and the
 * reader. stopReader clears it, closes the reader, quits the handler thread, empties the queue and
 * pool, then interrupts and joins the output thread.
 */
package com.lanvitor.rtc.internal.base;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.lanvitor.rtc.internal.src.YuvHelper;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(19)
public class I420Reader2 extends BaseProcessor implements SurfaceProcessor, ImageReader.OnImageAvailableListener {

    public static final String TAG = "I420Reader2";

    /**
     * Volatile because setResolution changes these on the caller's thread.
     */
    public volatile int width;
    public volatile int height;

    public ImageReader imageReader;
    public Handler imageSaveHandler;
    public HandlerThread imageSaveThread;
    /**
     * Written by onStart and stopReader and read by the handler and output threads, hence
     * volatile.
     */
    public volatile boolean running;

    public Thread outputThread;

    /**
     * These counters are never reset, so they add up across restarts and feed only the periodic
     * log and error report.
     */
    public long imageCount = 0;
    public long imageNullCount = 0;
    public long imageSkipCount = 0;
    public long imageCallbackCount = 0;
    public long imageExceptionCount = 0;
    public long imageReaderNonNullCount = 0;

    /**
     * Hands converted frames from the handler thread to the output thread; with capacity 3, new
     * frames are dropped when the consumer falls behind.
     */
    public final LinkedBlockingDeque<PooledI420Frame> dataQueue;

    public final AtomicInteger startCount = new AtomicInteger(1);

    public I420Reader2(int w, int h) {
        super(5);

        width = w;
        height = h;
        LMEngineLogger.log(TAG, "I420Reader()   mWidth: " + width + ", mHeight: " + height + ", address:" + this);

        dataQueue = new LinkedBlockingDeque<>(3);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public Surface getSurface() {
        ImageReader reader = imageReader;
        if (null != reader) {
            return reader.getSurface();
        }
        return null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void processFrame(Frame f) {
        // override processFrame, frames come from the image reader
    }

    @Override
    public void onSurfaceUpdated(long timestamp) {
        // override onSurfaceUpdated, do not need to process
    }

    @Override
    public void onSurfaceFailed() {
        // override onSurfaceFailed, do not need to process
    }

    @Override
    public void setResolution(int w, int h) {
        LMEngineLogger.log(TAG, "setResolution  setWidth: " + w + ", setHeight: " + h + ", mWidth: " + width + ", mHeight: " + height);
        stopReader();
        width = w;
        height = h;
        onStart();
    }

    private void log(String msg) {
        LMEngineLogger.log(TAG, msg);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Returns before counting, so callbacks after a stop are not counted.
        if (!running) {
            return;
        }

        // update imageCallbackCount for debug
        imageCallbackCount++;

        // make sure this is current image reader, if not, do nothing
        if (reader == null || reader != imageReader) {
            LMEngineLogger.log(TAG, "onImageAvailable, no need to process, reader: " + reader +
                    ", mReader: " + imageReader);
            return;
        }
        // update imageReaderNonNullCount for debug
        imageReaderNonNullCount++;

        processOutput(reader);
    }

    private void processOutput(final ImageReader reader) {
        if (imageCallbackCount % 5000 == 0) {
            log("processOutput " +
                    " I420Reader imageCallback from " + reader + "," +
                    " imageCallbackCount=" + imageCallbackCount + "," +
                    " imageCount=" + imageCount + "," +
                    " imageSkipCount=" + imageSkipCount + "," +
                    " imageReaderNonNullCount=" + imageReaderNonNullCount + "," +
                    " imageNullCount=" + imageNullCount + "," +
                    " imageExceptionCount=" + imageExceptionCount + "," +
                    " mReader=" + imageReader);
        }

        Image image = null;
        try {
            // acquireLatestImage skips older queued images, so only the newest is converted.
            image = reader.acquireLatestImage();
            if (image == null) {
                imageNullCount++;
            }
        } catch (RuntimeException e) {
            imageExceptionCount++;
            if (imageExceptionCount % 5000 == 0) {
                log("I420Reader acquireLatestImage exception: " + e.toString());
            }
            // Beyond 5000 acquire failures, each further one reports the running count to the info
            // listener.
            if (imageExceptionCount > 5000 && mInfoListener != null) {
                mInfoListener.onProcessorError((int) imageExceptionCount, "");
            }
        }

        // convert the image and queue it for delivery
        if (null != image) {
            try {
                final Image.Plane[] planes = image.getPlanes();
                if (planes != null && planes.length == 1 && planes[0] != null) {
                    ByteBuffer sourceBuffer = planes[0].getBuffer();
                    if (sourceBuffer == null) {
                        // Returning here still closes the image in finally, but imageCount is not
                        // incremented.
                        return;
                    }
                    // Sized from the image itself rather than the width and height fields, so a
                    // frame still in flight after a resize keeps its own dimensions.
                    PooledI420Frame outFrame = PooledI420Frame.obtain(image.getWidth(), image.getHeight());
                    outFrame.rotationDegrees(0).timeStamp(image.getTimestamp());
                    // The row stride is passed because image rows may be padded beyond width*4
                    // bytes.
                    YuvHelper.RGBAToI420(outFrame.data(), sourceBuffer, planes[0].getRowStride(),
                            image.getWidth(), image.getHeight());
                    outFrame.data().rewind();
                    // offerLast does not block; when the queue is full the frame is neither queued
                    // nor recycled and is left to garbage collection.
                    boolean success = dataQueue.offerLast(outFrame);
                    if (!success) {
                        imageSkipCount++;
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                log("processOutput  getTimestamp: " + e.getMessage() + ", reader:" + reader + ", mReader: " + imageReader);
            } finally {
                image.close();
            }
            imageCount++;
        }
    }

    private void deliverOutputData() {
        try {
            // Blocks until a frame arrives; the interrupt from stopReader wakes it so the run loop
            // can see running is false.
            PooledI420Frame outFrame = dataQueue.takeFirst();
            try {
                notifyFrameListeners(outFrame);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                LMEngineLogger.log(TAG, "ImageFeedRunnable, notifyFrameListeners error " +
                        "size: " + outFrame.size() + ", id: " + this);
            } finally {
                // The frame returns to the pool as soon as the listeners return, so a listener
                // must not keep it past the callback.
                outFrame.recycle();
            }
        } catch (InterruptedException ignored) {
        }
    }

    private void stopReader() {
        Log.i(TAG, "stopReader start");
        // Cleared first so the callback and output loop stop before the resources go away.
        running = false;
        if (null != imageReader) {
            try {
                imageReader.close();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                log("stopReader  mReader close error!  exception: " + e.getMessage());
            }
            imageReader = null;
        }

        if (null != imageSaveHandler) {
            imageSaveHandler.removeCallbacksAndMessages(null);
            imageSaveHandler = null;
        }

        if (null != imageSaveThread) {
            imageSaveThread.quitSafely();
            imageSaveThread = null;
        }
        // Queued frames are dropped rather than recycled, and the shared pool is emptied as well.
        dataQueue.clear();
        PooledI420Frame.clear();
        if (null != outputThread) {
            try {
                // The interrupt wakes a blocked takeFirst; the join then waits at most one second.
                outputThread.interrupt();
                outputThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            outputThread = null;
        }

        Log.i(TAG, "stopReader end");
    }

    @Override
    public void onStart() {
        log("onStart  start.");
        // Set before the output thread starts, or its loop would exit at once.
        running = true;
        outputThread = createOutputThread();
        outputThread.start();
        // The increment follows the output thread's naming, so the first start gives ImageFeed_1
        // but ImageSaver_2.
        startCount.incrementAndGet();
        imageSaveThread = new HandlerThread("ImageSaver_" + startCount.get());
        imageSaveThread.start();
        imageSaveHandler = new Handler(imageSaveThread.getLooper());

        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        imageReader.setOnImageAvailableListener(this, imageSaveHandler);

        log("onStart  end.");
        super.onStart();
    }

    @Override
    public void onStop() {
        log("onStop  start.");
        stopReader();
        log("onStop  end.");
        super.onStop();
    }

    private Thread createOutputThread() {
        return new Thread("ImageFeed_" + startCount.get()) {
            @Override
            public void run() {
                Log.i(TAG, "createOutputThread, thread: " + Thread.currentThread().getName() + " start");
                while (running) {
                    deliverOutputData();
                }
                Log.i(TAG, "createOutputThread, thread: " + Thread.currentThread().getName() + " stop");
            }
        };
    }

    /**
     * A frame plus a static singly linked free list shared by every I420Reader2 in the process;
     * all pool fields change only under sPoolSync.
     */
    private static class PooledI420Frame extends I420Frame {

        public static final int MAX_POOL_SIZE = 16;
        public static final Object sPoolSync = new Object();

        public static PooledI420Frame sPool;
        public static int sPoolSize = 0;

        public PooledI420Frame next;

        public PooledI420Frame(int width, int height) {
            super(width, height);
        }

        /**
         * Drops every pooled frame, leaving them to garbage collection.
         */
        public static void clear() {
            synchronized (sPoolSync) {
                sPoolSize = 0;
                sPool = null;
            }
        }

        /**
         * Pops the head of the free list if there is one; otherwise a new frame is allocated
         * outside the lock.
         */
        public static PooledI420Frame obtain(int width, int height) {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    PooledI420Frame m = sPool;
                    sPool = m.next;
                    m.next = null;
                    sPoolSize--;
                    // A pooled frame may have another reader's or an earlier resolution's size.
                    return (PooledI420Frame) m.resize(width, height);
                }
            }
            return new PooledI420Frame(width, height);
        }

        /**
         * Pushes this frame onto the list; once 16 frames are pooled, further frames are simply
         * not kept.
         */
        public void recycle() {
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    next = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }
}
