/*
 * Decodes one audio track from a file, an asset or a Uri with MediaExtractor and MediaCodec on its
 * own thread, and passes each decoded PCM buffer to the native bridge with the current mixing
 * volume. A start method selects the first audio track, configures and starts the codec,
 * initialises the native mixing cache and then launches the decode thread. That thread waits while
 * paused, calls decodeFrame repeatedly until interrupted, and then releases everything. Public
 * control methods run on other threads and reach the decode thread only through shared fields:
 * volatile flags, a pending seek target and the pause bits guarded by resumeNotifier.
 * stopAudioMixing interrupts the thread and joins it for up to 5 s.
 */
package com.lanvitor.rtc.internal.audiomixing;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;

import java.nio.ByteBuffer;
import java.util.Date;

public class LVAudioDecoder implements IAudioDecoder {

    public final static String TAG = "LVAudioDecoder";
    /**
     * Paths starting with this prefix are opened from the app's assets with the prefix stripped,
     * so "/assets/music/bg.mp3" opens "music/bg.mp3".
     */
    public final static String ASSETS_PREFIX = "/assets/";

    public LVJNIBridge jniBridge;
    public Context context;

    public MediaExtractor audioExtractor;
    public MediaFormat audioFormat;
    public MediaCodec audioDecoder;

    /**
     * Set once the extractor is exhausted and no loops remain; after that no more input is queued
     * until rewind or release clears it.
     */
    public boolean eoInputStream = false;
    public boolean eoOutputStream = false;
    /**
     * Shared by the input and output retry loops in decodeFrame; it is reset between them, so each
     * gets its own budget of 100 waits.
     */
    public int currentRetryCount = 0;
    /**
     * Both flags are raised inside decodeFrame and acted on at the end of the same call, after
     * output has been drained.
     */
    public boolean needRewind = false;
    public boolean needRelease = false;

    /* 以下参数可以从 audioFormat 中获取 */
    public int sampleRate;
    /**
     * Read from the selected track's format at start, and reset to 0 by releaseInternal.
     */
    public int channels;
    public long totalLengthMs;

    public IAudioDecoderCallback decoderCallback;

    /* 是否设置了暂停，0 为非暂停，非 0 为暂停 */
    public volatile int isPaused = 0;
    /**
     * Monitor for isPaused: the decode thread waits on it while any pause bit is set, and the
     * resume methods notify it.
     */
    public final Object resumeNotifier = new Object();

    /**
     * True until a decode thread is started; most public calls return -1 while it is set.
     */
    public volatile boolean isReleased = true;
    public volatile Thread decodeThread;

    public volatile long currentTimeMs;
    /**
     * -1 means no seek is pending; any other value is consumed once by the decode thread before
     * its next read.
     */
    public volatile long targetTimeMs = -1;
    /**
     * Remaining extra plays. Because the value is compared before it is decremented, a negative
     * start value moves away from zero and keeps looping.
     */
    public int targetLoopTimes;

    public final static int MAX_DECODER_RETRY_COUNT = 100;
    public final static int DEFAULT_MIXING_VOLUME = 50;

    /**
     * Kept in 0..100 by adjustAudioMixingVolume and sent to native code with every decoded buffer.
     */
    public int adjustVolume = DEFAULT_MIXING_VOLUME;
    public int decodedDataLength = 0;
    /**
     * Direct buffer that is reused while the codec's output size stays the same, and reallocated
     * only when the size changes.
     */
    public ByteBuffer decodedBuffer = null;
    /**
     * Wall-clock time in ms of the last progress callback; it starts at 0, so the first frame
     * always reports.
     */
    public long lastCallbackTime = 0;


    /**
     * Only stores its arguments; no media resources are opened until a start method runs.
     */
    public LVAudioDecoder(Context context, LVJNIBridge jniBridge) {
        this.context = context;
        this.jniBridge = jniBridge;
    }

    /**
     * Copies the codec's output into decodedBuffer and hands it to native code at once, because
     * the codec output buffer is released straight after this returns. A copy that overflows the
     * buffer's capacity is caught and logged, and that frame is dropped.
     */
    private void cloneBuffer(ByteBuffer buffer, int bufferLength) {
        if (bufferLength <= 0) return;

        try {
            if (decodedDataLength != bufferLength) {
                Logging.log(Logging.Severity.LS_INFO, TAG, "Create ByteBuffer with length: " + bufferLength);
                decodedDataLength = bufferLength;
                decodedBuffer = ByteBuffer.allocateDirect(bufferLength);
            }

            // Resets the position to 0, so each copy starts at the front of the reused buffer.
            decodedBuffer.clear();
            decodedBuffer.put(buffer);
            // copy 好后，可以同步执行混音
            jniBridge.cacheAudioMixingData(decodedBuffer, adjustVolume);
        } catch (Exception e) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "Error when clone byte buffer: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Feeds one sample to the decoder and drains at most one output buffer.
     */
    private void decodeFrame() {
        // 送数据
        if (!eoInputStream) {
            // 查询可用的 buffer
            int inputBufferIndex = audioDecoder.dequeueInputBuffer(1000);
            // Each attempt waits up to 1000 µs, so 100 attempts take about 0.1 s. When they run
            // out, this call goes on to drain output, which frees input buffers; eoInputStream
            // stays false, so input is tried again on the next call.
            while (inputBufferIndex < 0) {
                // 超过 100 次失败，终止
                if ((++currentRetryCount) >= MAX_DECODER_RETRY_COUNT) {
                    Logging.log(Logging.Severity.LS_INFO, TAG, "dequeueInputBuffer failed after " + MAX_DECODER_RETRY_COUNT + " times retry.");
                    break;
                }
                inputBufferIndex = audioDecoder.dequeueInputBuffer(1000);
            }

            // 有可用的 buffer
            if (inputBufferIndex >= 0) {
                // 获取可用 buffer 的引用
                ByteBuffer inputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    inputBuffer = audioDecoder.getInputBuffer(inputBufferIndex);
                } else {
                    inputBuffer = audioDecoder.getInputBuffers()[inputBufferIndex];
                }

                // 当前读取的数据长度
                int sampleSize;
                // The pending seek is applied here on the decode thread, so only this thread
                // touches the extractor. Milliseconds are converted to µs, e.g. 30000 ms becomes
                // 30,000,000. CLOSEST_SYNC can land a little away from the exact target.
                if (targetTimeMs != -1) {
                    audioExtractor.seekTo(targetTimeMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    // Cleared so that the seek runs only once.
                    targetTimeMs = -1;
                }

                // 从 audioSource 读取数据到 buffer 中，获取数据大小
                sampleSize = audioExtractor.readSampleData(inputBuffer, 0);
                // readSampleData returns -1 when there is no more data; 0 is treated the same way.
                if (sampleSize <= 0) {
                    if (decoderCallback != null) {
                        // Fires at every end of input, including the ones that lead to a rewind.
                        decoderCallback.audioMixerPlayerDidFinished();
                    }

                    Logging.log(Logging.Severity.LS_INFO, TAG, "Touch the end of the input stream, current loop times: " + targetLoopTimes);

                    // 支持循环播放
                    if (targetLoopTimes-- != 0) {
                        // With loopback 2, the first end rewinds (2 becomes 1), the second rewinds
                        // (1 becomes 0), and the third sets eoInputStream, so the file plays three
                        // times.
                        needRewind = true;
                    } else {
                        // 送一次数据（sampleSize=0），然后标记为不再送数据
                        eoInputStream = true;
                    }

                    // Forces the size to 0, so a -1 is never passed to queueInputBuffer and an
                    // empty buffer is queued instead.
                    sampleSize = 0;
                }

                // 获取读取的帧对应播放时间，相对于第一帧时间，单位为微秒 us
                // 1ms = 1000us
                currentTimeMs = audioExtractor.getSampleTime() / 1000;

                // 1s callback
                long current = new Date().getTime();
                // Throttles progress reports to one per 1000 ms or more of wall-clock time,
                // whatever the decode rate.
                if (current - lastCallbackTime >= 1000) {
                    lastCallbackTime = current;
                    if (decoderCallback != null) {
                        decoderCallback.audioMixerCurrentPlayingTime((int) currentTimeMs);
                    }
                }

                int sampleFlag = audioExtractor.getSampleFlags();
                if (eoInputStream) {
                    // The end-of-stream flag travels only on the final empty buffer; the codec
                    // then emits an end-of-stream output buffer, which triggers release below.
                    sampleFlag |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                // sampleSize 为 0 表示播放结束
                audioDecoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, currentTimeMs * 1000, sampleFlag);
                // 指针指向下一帧
                audioExtractor.advance();
            }
        }
        // Gives the output loop a fresh retry budget.
        currentRetryCount = 0;

        // 解码
        if (!eoOutputStream) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int outputBufferIndex;
            // Any negative index is retried: try-again-later, format-changed and buffers-changed
            // alike, up to 100 waits of 1000 µs each.
            do {
                outputBufferIndex = audioDecoder.dequeueOutputBuffer(bufferInfo, 1000);
                if (outputBufferIndex < 0) {
                    // 重试计数，超过上限后放弃
                    if ((++currentRetryCount) < MAX_DECODER_RETRY_COUNT) {
                        continue;
                    }
                    Logging.log(Logging.Severity.LS_INFO, TAG, "DequeueOutputBuffer failed after " + MAX_DECODER_RETRY_COUNT + " times retry.");
                }
                // Reached on success, or once the retries have run out with a negative index.
                break;
            } while (true);

            if (outputBufferIndex >= 0) {
                currentRetryCount = 0;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    // 获取输出完毕
                    Logging.log(Logging.Severity.LS_INFO, TAG, "Touch the end of the output stream");
                    // 不需要循环播放时，标记释放
                    needRelease = !needRewind;
                }

                ByteBuffer outputBuffer;
                int length;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On this API level the returned buffer is already positioned on the valid
                    // data, so its limit is the length used.
                    outputBuffer = audioDecoder.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer != null) {
                        length = outputBuffer.limit();
                        cloneBuffer(outputBuffer, length);
                    }
                } else {
                    // The legacy buffer array is not positioned, so offset and size from
                    // bufferInfo frame the valid bytes.
                    outputBuffer = audioDecoder.getOutputBuffers()[outputBufferIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    length = bufferInfo.size;
                    cloneBuffer(outputBuffer, length);
                }

                // Returns the buffer to the codec without rendering; it must come after
                // cloneBuffer, since the codec may reuse it.
                audioDecoder.releaseOutputBuffer(outputBufferIndex, false);
            }
        }

        if (needRelease) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "decodeFrame, need to release DecoderSource");
            needRelease = false;
            // Interrupts the decode thread itself, so its loop exits at the next check and then
            // runs releaseInternal.
            decodeThread.interrupt();
        }

        if (needRewind) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "decodeFrame, need to rewind DecoderSource");
            needRewind = false;
            // rewind flushes the codec, which discards any samples still queued from this pass.
            rewind();
        }
    }

    /**
     * Sets the low nibble of isPaused, separate from the high nibble used by pauseAudioMixing; the
     * decode thread waits while either is set.
     */
    private void pause() {
        synchronized (resumeNotifier) {
            // For example, 0xf0 becomes 0xff.
            isPaused = (0x0f | isPaused);
        }
    }

    /**
     * Runs on the decode thread after its loop ends, or on a failed start. The codec is stopped
     * before it is released. Fields are reset so the next start begins from clean state.
     */
    private void releaseInternal() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "releaseInternal");
        isPaused = 0;
        jniBridge.stopAudioMixing();
        targetTimeMs = -1;
        currentTimeMs = 0;

        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder.release();
            audioDecoder = null;
        }

        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        targetLoopTimes = 0;

        audioFormat = null;
        channels = 0;
        sampleRate = 0;
        totalLengthMs = 0;

        eoOutputStream = false;
        eoInputStream = false;
        // Set here as well, so that when playback ends on its own, later public calls return -1
        // and a new start is no longer refused.
        isReleased = true;
        Logging.log(Logging.Severity.LS_INFO, TAG, "releaseInternal done.");
    }

    /**
     * Clears only the low nibble, so 0xff becomes 0xf0 and decoding stays paused until
     * resumeAudioMixing clears the high bits too.
     */
    private void resume() {
        synchronized (resumeNotifier) {
            isPaused = (0xf0 & isPaused);
            resumeNotifier.notifyAll();
        }
    }

    private void rewind() {
        try {
            // Seeks to 0 and flushes the codec, which drops its queued buffers; the end flags are
            // then cleared so input feeding starts again. Errors are logged and swallowed.
            audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioDecoder.flush();
            eoInputStream = false;
            eoOutputStream = false;
            Logging.log(Logging.Severity.LS_INFO, TAG, "Source restarted by rewind.");
        } catch (Exception e) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "Source rewind occur an error: " + e.getMessage());
        }
    }

    /**
     * Creates a new thread on every start, since a finished Thread cannot be restarted.
     */
    private synchronized void startDecodeInThread() {
        decodeThread = new Thread("AudioDecodeThread") {
            @Override
            public void run() {
                super.run();
                // Raises the decode thread's priority to the audio level so decoding keeps pace.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                while (!isInterrupted()) {
                    // 判断沉睡
                    synchronized (resumeNotifier) {
                        // 检测是不是需要暂停，如果是就一直等待
                        // 低 8 位不为 0 时一直等待
                        while ((isPaused & 0xff) != 0) {
                            try {
                                // wait releases the monitor; notifyAll from either resume method
                                // wakes it, and the pause condition is checked again.
                                resumeNotifier.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // recover status
                                isPaused = 0;
                                // Catching InterruptedException clears the interrupt flag, so it
                                // is set again here and isPaused is cleared, letting both loops
                                // exit.
                                interrupt();
                            }
                        }
                    }

                    // 能跳出说明不是暂停，暂停由notify触发，中断由方法触发
                    if (isInterrupted()) break;

                    // 执行工作流程
                    try {
                        // An exception in one frame is logged, and the loop goes on to its next
                        // pass.
                        decodeFrame();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logging.e(TAG, e.getMessage());
                    }
                }

                // release resource
                try {
                    // Releases the codec and extractor on the same thread that used them, after
                    // the loop has ended.
                    releaseInternal();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logging.e(TAG, e.getMessage());
                }
            }
        };

        // Cleared before the thread starts, so control calls made right after start succeed.
        isReleased = false;
        decodeThread.start();
    }

    /**************************************************************************************************************************
     * 外部接口
     */

    @Override
    public int adjustAudioMixingVolume(int volume) {
        Logging.log(Logging.Severity.LS_INFO, TAG, "adjustAudioMixingVolume: " + volume);
        if (isReleased) return -1;

        // Clamped into 0..100: 150 becomes 100 and -5 becomes 0.
        adjustVolume = volume;
        if (adjustVolume < 0) {
            adjustVolume = 0;
        } else if (adjustVolume > 100) {
            adjustVolume = 100;
        }

        return 0;
    }

    @Override
    public long getAudioMixingCurrentPosition() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "getAudioMixingCurrentPosition: ");
        if (isReleased) return -1;

        // Time of the last sample queued to the decoder, in ms, which may run ahead of what has
        // been heard.
        return currentTimeMs;
    }

    @Override
    public long getAudioMixingTotalLength() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "getAudioMixingTotalLength: ");
        if (isReleased) return -1;

        return totalLengthMs;
    }

    @Override
    public int getAudioMixingVolume() {
        if (isReleased) return -1;

        return adjustVolume;
    }

    @Override
    public int pauseAudioMixing() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "pauseAudioMixing, released: " + isReleased);
        if (isReleased) return -1;

        synchronized (resumeNotifier) {
            // Sets the high nibble; the thread notices at its next loop check, so the frame in
            // progress completes first.
            isPaused = (0xf0 | isPaused);
        }

        return 0;
    }

    @Override
    public int resumeAudioMixing() {
        Logging.log(Logging.Severity.LS_INFO, TAG, "resumeAudioMixing, released: " + isReleased);
        if (isReleased) return -1;

        synchronized (resumeNotifier) {
            // Clears only the high nibble; decoding resumes only if the low pause bits are also
            // clear.
            isPaused = (0x0f & isPaused);
            resumeNotifier.notifyAll();
        }
        return 0;
    }

    @Override
    public void setAudioMixingMode(LVConstants.LVAudioMixingMode mixingMode) {
        // Forwarded to native code whether or not a decoder is running.
        jniBridge.setAudioMixingMode(mixingMode.value());
    }

    @Override
    public int setAudioMixingPosition(int positionMs) {
        Logging.log(Logging.Severity.LS_INFO, TAG, "setAudioMixingPosition: " + positionMs);
        if (isReleased) return -1;

        // Clamped into 0..totalLengthMs, so 90000 becomes 60000 on a 60 s track; the decode thread
        // applies it at its next input buffer.
        targetTimeMs = positionMs;
        if (targetTimeMs < 0) targetTimeMs = 0;
        if (targetTimeMs > totalLengthMs) targetTimeMs = totalLengthMs;
        return 0;
    }

    public void setDecoderCallback(IAudioDecoderCallback callback) {
        decoderCallback = callback;
    }

    @Override
    public int startAudioMixing(Uri uri, LVConstants.LVAudioMixingMode mixingMode, int loopback) {
        // Refuses to start while a decode thread is live; after stopAudioMixing, decodeThread is
        // null.
        if (decodeThread != null && !isReleased) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "Decode thread already started, stop this first.");
            return -1;
        }

        targetLoopTimes = loopback;

        try {
            // 实例化 MediaExtractor
            audioExtractor = new MediaExtractor();

            // No extra request headers are passed for the Uri.
            audioExtractor.setDataSource(context, uri, null);

            // Read track header (移除所有音轨，然后只选择一个适合的音轨)
            int trackCount = audioExtractor.getTrackCount();

            // 临时取消所有音轨
            for (int i = 0; i < trackCount; i++) {
                // Every track is unselected first, so only the chosen track's samples are read.
                audioExtractor.unselectTrack(i);
            }

            // 选择合适的音频音轨
            for (int i = 0; i < trackCount; i++) {
                // 获取该音轨的格式
                audioFormat = audioExtractor.getTrackFormat(i);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);

                // 选择音轨并实例化对应的 decoder
                if (mime.contains("audio/")) {
                    // The first track whose MIME type contains "audio/" wins; it is configured
                    // with no surface, no crypto and flags 0, which means decode.
                    audioExtractor.selectTrack(i);
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(audioFormat, null, null, 0);
                    break;
                }
            }

            // Check decoder
            if (audioDecoder != null) {
                audioDecoder.start();
            }

            // getInteger and getLong throw if a key is missing; the catch below then releases and
            // returns -1.
            channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Duration is in µs, so 180,000,000 becomes 180,000 ms.
            totalLengthMs = audioFormat.getLong(MediaFormat.KEY_DURATION) / 1000; // us to ms

            Logging.log(Logging.Severity.LS_INFO, TAG, "startAudioMixing, parse success, channels: " + channels
                    + ", sampleRate: " + sampleRate + ", totalLengthMs: " + totalLengthMs);

            // If the native cache fails to initialise, everything opened so far is released, no
            // thread starts, and 1003 is returned.
            if (jniBridge.initAudioMixingCache(this, channels, sampleRate, mixingMode.value()) != 0) {
                releaseInternal();
                return 1003;
            }

            startDecodeInThread();

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Resets all fields, so a later start begins from a clean state.
            releaseInternal();
            return -1;
        }
    }

    @Override
    public int startAudioMixing(String filePath, LVConstants.LVAudioMixingMode mixingMode, int loopback) {
        if (decodeThread != null && !isReleased) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "Decode thread already started, stop this first.");
            return -1;
        }

        this.targetLoopTimes = loopback;

        try {
            // read from assets
            boolean isAssets = filePath.startsWith(ASSETS_PREFIX);

            // 实例化 MediaExtractor
            audioExtractor = new MediaExtractor();

            if (isAssets) {
                if (context == null) {
                    Logging.log(Logging.Severity.LS_INFO, TAG, "startAudioMixing, context is null, return.");
                    return -1;
                }

                String assetsFileName = filePath.substring(ASSETS_PREFIX.length());
                AssetFileDescriptor afd = context.getAssets().openFd(assetsFileName);
                // An asset is read through its file descriptor with an offset and length; the
                // descriptor is closed once the extractor has been set up.
                audioExtractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Any other string is passed to the extractor as a plain path.
                audioExtractor.setDataSource(filePath);
            }

            // Read track header (移除所有音轨，然后只选择一个适合的音轨)
            int trackCount = audioExtractor.getTrackCount();

            // 临时取消所有音轨
            for (int i = 0; i < trackCount; i++) {
                // Track selection and setup from here on match the Uri overload.
                audioExtractor.unselectTrack(i);
            }

            // 选择合适的音频音轨
            for (int i = 0; i < trackCount; i++) {
                // 获取该音轨的格式
                audioFormat = audioExtractor.getTrackFormat(i);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);

                // 选择音轨并实例化对应的 decoder
                if (mime.contains("audio/")) {
                    audioExtractor.selectTrack(i);
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(audioFormat, null, null, 0);
                    break;
                }
            }

            // Check decoder
            if (audioDecoder != null) {
                audioDecoder.start();
            }

            channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            totalLengthMs = audioFormat.getLong(MediaFormat.KEY_DURATION) / 1000; // us to ms

            Logging.log(Logging.Severity.LS_INFO, TAG, "startAudioMixing, parse success, channels: " + channels
                    + ", sampleRate: " + sampleRate + ", totalLengthMs: " + totalLengthMs);

            if (jniBridge.initAudioMixingCache(this, channels, sampleRate, mixingMode.value()) != 0) {
                releaseInternal();
                return 1003;
            }

            startDecodeInThread();

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            releaseInternal();
            return -1;
        }
    }

    @Override
    public int stopAudioMixing() {
        // Returns -1 when nothing has been started or the thread is already gone.
        if (decodeThread == null && isReleased) return -1;

        // Set before interrupting, so public calls return -1 during teardown.
        isReleased = true;

        if (decodeThread != null) {
            // The interrupt either ends a pause wait or stops the loop at its next check; join
            // then waits at most 5000 ms, and decodeThread is cleared either way.
            decodeThread.interrupt(); // 中断

            try {
                // 等待线程结束
                decodeThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            decodeThread = null;
        }

        return 0;
    }

}
