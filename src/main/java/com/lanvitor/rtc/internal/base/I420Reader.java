/*
 * Receives frames through an RGBA_8888 ImageReader surface, converts them to I420 and passes them
 * to frame listeners through two threads that share one buffer. On the ImageSaver handler thread,
 * processOutput copies each new image's single plane into mRGBABuffer under the write lock,
 * records its timestamp and row stride, and sets mRGBAUpdated. The ImageFeed thread polls every 5
 * ms. It copies the newest buffer into mRGBACopy under the read lock, converts it into the reused
 * mI420Frame outside the lock, and notifies listeners. onStart creates the reader and both
 * threads, then resetData opens the gates. stopReader, called by onStop and setResolution, closes
 * the gates, stops and joins the feed thread, closes the reader under the write lock and quits the
 * handler thread.
 */
package com.lanvitor.rtc.internal.base;

import android.annotation.TargetApi;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.lanvitor.rtc.internal.src.YuvHelper;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ImageReader exists only from API 19.
 */
@TargetApi(19)
public class I420Reader extends BaseProcessor implements SurfaceProcessor, ImageReader.OnImageAvailableListener {

    public static final String TAG = "I420Reader";

    /**
     * Volatile because setResolution writes these on the caller's thread while the feed thread
     * reads them for every conversion.
     */
    public volatile int mWidth;
    public volatile int mHeight;
    public ImageReader mReader;
    public Thread mImageFeedThread;
    public HandlerThread mImageSaveThread;
    public Handler mHandler;
    public ImageFeedRunnable mImageFeedRunnable;

    /**
     * The non-copy fields are written by the image callback under the write lock; the Copy fields
     * belong to the feed thread alone.
     */
    public int mRGBARowStride = 0;
    public int mRGBACopyRowStride = 0;
    public long mRGBATimestamp = 0;
    public long mRGBACopyTimestamp = 0;

    /**
     * These counters serve only the periodic logs and are zeroed by resetData on each start.
     */
    public long imageCount = 0;
    public long imageNullCount = 0;
    public long imageSkipCount = 0;
    public long imageCallbackCount = 0;
    public long imageExceptionCount = 0;
    public long imageReaderNonNullCount = 0;

    /**
     * mRGBACopy is the feed thread's own snapshot, so the conversion runs without holding the
     * lock; mI420Frame is reused, so listeners get the same object for every frame.
     */
    public ByteBuffer mRGBACopy = null;
    public ByteBuffer mRGBABuffer = null;
    public I420Frame mI420Frame = new I420Frame(0, 0);

    /**
     * Opened by resetData and closed first in stopReader; both onImageAvailable and processOutput
     * check it.
     */
    public AtomicBoolean mReaderOK = new AtomicBoolean(false);
    /**
     * Starts at 1 and is incremented before the threads are named, so the first start creates
     * ImageSaver_2 and ImageFeed_2.
     */
    public AtomicInteger mStartCount = new AtomicInteger(1);
    public AtomicBoolean mRGBAUpdated = new AtomicBoolean(false);

    /**
     * Guards mRGBABuffer and its timestamp, stride and isReaderClosed: the callback writes them,
     * and the feed thread and stopReader hold the lock while reading or closing.
     */
    public ReentrantReadWriteLock mRGBALock = new ReentrantReadWriteLock();

    /**
     * Set under the write lock once the reader is closed, so a callback that passed the mReaderOK
     * check earlier still copies nothing afterwards.
     */
    public boolean isReaderClosed = false;

    public I420Reader(int w, int h) {
        super(5);

        mWidth = w;
        mHeight = h;

        LMEngineLogger.log(TAG, "I420Reader()   mWidth: " + mWidth + ", mHeight: " + mHeight + ", address:" + this);
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public Surface getSurface() {
        // The field is read once into a local, so the null check and getSurface use the same
        // reader even if stopReader nulls the field in between.
        ImageReader reader = mReader;
        if (null != reader) {
            return reader.getSurface();
        }
        return null;
    }

    @Override
    public int getWidth() {
        return mWidth;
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

    private void processOutput(final ImageReader reader) {
        // The first callback, at count 0, is logged too, then every 5000th callback.
        if (imageCallbackCount % 5000 == 0) {
            log("processOutput " +
                    " I420Reader imageCallback from " + reader + "," +
                    " imageCallbackCount=" + imageCallbackCount + "," +
                    " imageCount=" + imageCount + "," +
                    " imageSkipCount=" + imageSkipCount + "," +
                    " imageReaderNonNullCount=" + imageReaderNonNullCount + "," +
                    " imageNullCount=" + imageNullCount + "," +
                    " imageExceptionCount=" + imageExceptionCount + "," +
                    " mReaderOK=" + mReaderOK + "," +
                    " mReader=" + mReader);
        }
        // update imageCallbackCount for debug
        imageCallbackCount++;

        // skip when there is no reader or the reader is stopped
        if (reader == null || !mReaderOK.get()) {
            return;
        }
        // update imageReaderNonNullCount for debug
        imageReaderNonNullCount++;

        Image image = null;
        try {
            // acquireLatestImage drops older queued images, so only the newest frame is copied.
            image = reader.acquireLatestImage();
            if (image == null) {
                imageNullCount++;
            }
        } catch (RuntimeException e) {
            imageExceptionCount++;
            if (imageExceptionCount % 5000 == 0) {
                log("I420Reader acquireLatestImage exception: " + e.toString());
            }
            // Once more than 5000 acquire failures have built up, every further failure reports
            // the running count to the info listener.
            if (imageExceptionCount > 5000 && mInfoListener != null) {
                mInfoListener.onProcessorError((int) imageExceptionCount, "");
            }

            //image here is becoming null, because acquireLatestImage here has thrown an exception
            if (image != null) {
                image.close();
                image = null;
            }
        }

        // copy data to m[RGB]ABuffer
        if (null != image) {
            try {
                long timestamp = image.getTimestamp();
                // Images whose timestamp is not newer than the last copied one are closed without
                // copying.
                if (timestamp > mRGBATimestamp) {
                    final Image.Plane[] planes = image.getPlanes();
                    ByteBuffer sourceBuffer = null;
                    // RGBA_8888 images have exactly one plane; any other layout is closed unused.
                    if (planes != null && planes.length == 1 && planes[0] != null) {
                        sourceBuffer = planes[0].getBuffer();
                    }
                    if (sourceBuffer != null) {
                        int capacity = sourceBuffer.limit();
                        // try to get write lock, if fail, skip this image
                        if (!mRGBALock.writeLock().tryLock()) {
                            imageSkipCount++;
                        } else {
                            try {
                                // if closed, ignore
                                if (!isReaderClosed) {
                                    try {
                                        // The buffer only grows, so a smaller image reuses a
                                        // larger buffer; for example 640x480 RGBA with no row
                                        // padding needs 640*480*4 = 1,228,800 bytes.
                                        if (null == mRGBABuffer || mRGBABuffer.capacity() < capacity) {
                                            mRGBABuffer = ByteBuffer.allocateDirect(capacity);
                                        }

                                        mRGBABuffer.clear();
                                        sourceBuffer.rewind();
                                        // After clear the limit is the full capacity; the rewind
                                        // leaves position 0, so the feed thread copies the whole
                                        // capacity from the start.
                                        mRGBABuffer.put(sourceBuffer).rewind();

                                        // The timestamp and stride are stored with the data under
                                        // the same lock, and the flag is set last, so the feed
                                        // thread reads a matching set.
                                        mRGBATimestamp = timestamp;
                                        mRGBARowStride = planes[0].getRowStride();
                                        mRGBAUpdated.set(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        log("processOutput  mRGBABuffer put data error!  exception: " + e.getMessage());
                                    }
                                }
                            } finally {
                                mRGBALock.writeLock().unlock();
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                log("processOutput  getTimestamp: " + e.getMessage() + ", reader:" + reader + ", mReader: " + mReader);
            } finally {
                // Closing in finally hands the image back to the reader, which allows at most
                // three images to be held at once.
                image.close();
            }
            // Counts every image acquired, whether or not it was copied.
            imageCount++;
        }
    }

    private void stopReader() {
        log("stopReader start.");

        // Cleared first so callbacks already queued on the handler thread return without touching
        // the reader.
        mReaderOK.set(false);

        if (null != mImageFeedRunnable) {
            mImageFeedRunnable.stopRunning();
            mImageFeedRunnable = null;
        }

        if (null != mImageFeedThread) {
            try {
                // Waits at most one second; the feed thread sleeps 5 ms per loop, so it normally
                // sees the stop flag well within that.
                mImageFeedThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                log("stopReader  join exception: " + e.getMessage());
            }
            mImageFeedThread = null;
        }

        if (null != mReader) {
            try {
                // must acquire write lock before close mReader
                mRGBALock.writeLock().lock();
                mReader.close();
                isReaderClosed = true;
                // A frame not fed yet has the old size; the next feed thread waits for a new one.
                mRGBAUpdated.set(false);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                log("stopReader  mReader close error!  exception: " + e.getMessage());
            } finally {
                mRGBALock.writeLock().unlock();
            }
            mReader = null;
        }

        if (null != mHandler) {
            // Drops pending availability callbacks before the looper is told to quit.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (null != mImageSaveThread) {
            mImageSaveThread.quitSafely();
            mImageSaveThread = null;
        }

        log("stopReader  end.");
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // image ready
        if (!mReaderOK.get() || mReader != reader) {
            if (mReader != reader) {
                log("onImageAvailable  mReader != reader ,mReader: " + mReader + ", reader: " + reader);
            }
            return;
        }

        processOutput(reader);
    }

    @Override
    public void onStart() {
        log("onStart  start.");

        mStartCount.incrementAndGet();

        // The reader's size is fixed here, which is why setResolution must rebuild it.
        mReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);

        mImageSaveThread = new HandlerThread("ImageSaver_" + mStartCount.get());
        mImageSaveThread.start();
        mHandler = new Handler(mImageSaveThread.getLooper());
        // Callbacks run on the dedicated ImageSaver thread, so copying never blocks the caller.
        mReader.setOnImageAvailableListener(this, mHandler);

        mImageFeedRunnable = new ImageFeedRunnable();
        mImageFeedThread = new Thread(mImageFeedRunnable, "ImageFeed_" + mStartCount.get());
        mImageFeedThread.start();

        // Runs after the threads exist; callbacks that arrive before it finds mReaderOK false and
        // return.
        resetData();

        log("onStart  end.  mImageFeedRunnable: " + mImageFeedRunnable);
        super.onStart();
    }

    @Override
    public void onStop() {
        log("onStop  start.");

        stopReader();
        log("onStop  end.");
        super.onStop();
    }

    @Override
    public void setResolution(int w, int h) {
        log("setResolution  setWidth: " + w + ", setHeight: " + h + ", mWidth: " + mWidth + ", mHeight: " + mHeight);
        // Changing the size needs a full restart, because an ImageReader cannot be resized.
        stopReader();
        mWidth = w;
        mHeight = h;
        onStart();
    }

    private void log(String msg) {
        LMEngineLogger.log(TAG, msg);
    }

    private void resetData() {
        imageCount = 0;
        imageSkipCount = 0;
        imageCallbackCount = 0;
        imageReaderNonNullCount = 0;
        imageExceptionCount = 0;
        imageNullCount = 0;

        mReaderOK.set(true);
        // isReaderClosed is reset under the write lock, like every other write to it.
        mRGBALock.writeLock().lock();
        isReaderClosed = false;
        mRGBALock.writeLock().unlock();
    }

    /**
     * Polling consumer that turns the latest copied RGBA data into I420 frames for listeners.
     */
    private class ImageFeedRunnable implements Runnable {
        public AtomicBoolean isRunning = new AtomicBoolean(true);

        public ImageFeedRunnable() {
        }

        @Override
        public void run() {
            long feedingCount = 0;
            long feedingLoop = 0;

            log("ImageFeedRunnable  start.  isRunning: " + isRunning + ", id: " + this);

            while (isRunning.get()) {
                // Logs at most once per 5000 iterations, which is at least 25 s given the 5 ms
                // sleep.
                if (feedingLoop % 5000 == 0) {
                    log("ImageFeedRunnable  " +
                            ",feeding loop=" + feedingLoop +
                            ", count=" + feedingCount +
                            ", mRGBAUpdated：" + mRGBAUpdated.get() +
                            ", id: " + this);
                }
                feedingLoop++;

                // update data if more recent available, it's ok to read data without write lock
                    if (mRGBAUpdated.get() && (mRGBATimestamp > mRGBACopyTimestamp)) {
                        feedingCount++;

                        // read lock only lock read, not write
                        mRGBALock.readLock().lock();

                        int capacity = mRGBABuffer.limit();
                        if (null == mRGBACopy || mRGBACopy.capacity() < capacity) {
                            mRGBACopy = ByteBuffer.allocateDirect(capacity);
                        }
                        mRGBACopy.clear();
                        mRGBABuffer.rewind();
                        mRGBACopy.put(mRGBABuffer).rewind();
                        // The flag is cleared inside the lock, so a frame written after this
                        // unlock sets it again and is picked up.
                        mRGBAUpdated.set(false);
                        mRGBACopyTimestamp = mRGBATimestamp;
                        mRGBACopyRowStride = mRGBARowStride;

                    // unlock. important
                    mRGBALock.readLock().unlock();

                    // if stop, return
                    if (!isRunning.get()) {
                        // stopReader may have run during the copy; returning here avoids
                        // converting and delivering after stop.
                        return;
                    }

                    // use mRGBACopy data and mRGBACopyTimestamp to do convert
                    mI420Frame.resize(mWidth, mHeight).rotationDegrees(0).timeStamp(mRGBACopyTimestamp);
                    YuvHelper.RGBAToI420(mI420Frame.data(), mRGBACopy, mRGBACopyRowStride, mWidth, mHeight);
                    // Rewound so listeners read the I420 data from its start.
                    mI420Frame.data().rewind();

                    try {
                        if (isRunning.get()) {
                            // broadcast updated frame
                            notifyFrameListeners(mI420Frame);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        log("ImageFeedRunnable  , notifyFrameListeners error  size: " + mI420Frame.size() + ", id: " + this);
                    }
                }
                // sleep
                try {
                    // The 5 ms poll limits both latency and CPU use; an interrupt is only printed,
                    // and the loop ends only through stopRunning.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            log("ImageFeedRunnable  end. feedingCount: " + feedingCount + ", feedingLoop: " + feedingLoop + ", id: " + this);
        }

        /**
         * Only flips the flag; the thread exits at its next check, and stopReader joins it.
         */
        public void stopRunning() {
            isRunning.set(false);
        }
    }
}
