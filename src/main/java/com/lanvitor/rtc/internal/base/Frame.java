/*
 * Defines the base media frame, a stream type with a timestamp and a byte count, plus the
 * drop-policy and listener types used to pass frames along; EOS and SURFACE are shared sentinel
 * instances.
 */
package com.lanvitor.rtc.internal.base;

public class Frame {

    static {
        // Both sentinels have timestamp 0 and size 0; EOS is UNKNOWN and SURFACE is VIDEO, so they
        // are told apart by identity.
        EOS = new Frame();
        SURFACE = new Frame(0, StreamType.VIDEO);
    }

    public static final Frame EOS;

    public static final Frame SURFACE;

    public interface Dropping {

        Dropping Default = new Dropping() {
            @Override
            public boolean shouldDropFrame(Frame frame, boolean enter) {
                return false;
            }
        };

        boolean shouldDropFrame(Frame frame, boolean enter);
    }

    public static class ListenerManager extends com.lanvitor.rtc.internal.base.ListenerManager<Listener> {

        @Override
        public void notifyListener(Listener listener, Object data) {
            if (listener != null) {
                listener.onNewFrame((Frame) data);
            }
        }

        public void notifyListeners(Frame frame) {
            if (frame != null) {
                super.notifyListeners(frame);
            }
        }
    }

    public interface Listener {

        void onNewFrame(Frame frame);
    }

    public enum StreamType {
        UNKNOWN, AUDIO, VIDEO
    }

    public StreamType mType;
    public int mDataSize;
    public long mTimeStamp;

    public Frame() {
        this(null, 0, StreamType.UNKNOWN);
    }

    /**
     * data is not stored, so size stays 0 until size(int) is called.
     */
    public Frame(byte[] data, long tsNS, StreamType type) {
        timeStamp(tsNS);
        streamType(type);
    }

    public Frame(long tsNS, StreamType type) {
        this(null, tsNS, type);
    }

    /**
     * System.nanoTime is monotonic with no fixed origin, so values suit ordering and intervals,
     * not wall-clock time.
     */
    public static long currentTimeStampNanos() {
        return System.nanoTime();
    }

    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    public int size() {
        return mDataSize;
    }

    public void size(int dataSize) {
        mDataSize = dataSize;
    }

    public StreamType streamType() {
        return mType;
    }

    public void streamType(StreamType type) {
        mType = type;
    }

    public long timeStamp() {
        return mTimeStamp;
    }

    public void timeStamp(long tsNS) {
        mTimeStamp = tsNS;
    }
}
