/*
 * Gives processors a shared lifecycle and frame path. start, stop, cancel, suspend and proceed
 * check and flip atomic flags, then call overridable on* hooks. Incoming frames enter onNewFrame,
 * are checked against the drop policy and counted as kept or dropped in the QoS manager. Kept
 * frames go through processFrame to notifyFrameListeners, which repeats the check and count on the
 * output side before delivery. Lifecycle events and forwarded QoS stats reach the optional
 * InfoListener.
 */
package com.lanvitor.rtc.internal.base;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseProcessor implements Processor, Processor.QosManager.StatsInfoListener {

    public static final String TAG = "BaseProcessor";

    public QosManager mQosMgr;
    /**
     * Consulted with enter true on the input side and enter false on the output side;
     * setFrameDropping turns null into Default.
     */
    public Frame.Dropping mFrameDropping = Frame.Dropping.Default;
    public InfoListener mInfoListener;

    public Frame.ListenerManager mFrameListenerMgr = new Frame.ListenerManager();
    public AtomicBoolean mStarted = new AtomicBoolean(false);
    public AtomicBoolean mStarting = new AtomicBoolean(false);
    public AtomicBoolean mStopping = new AtomicBoolean(false);
    public AtomicBoolean mEnabled = new AtomicBoolean(true);
    public AtomicBoolean mSuspended = new AtomicBoolean(false);
    public AtomicBoolean mCanceled = new AtomicBoolean(false);

    public BaseProcessor(int sampleSeconds) {
        // Registers this processor for its own QoS stats, so onStatsInfo can forward them
        // to mInfoListener.
        mQosMgr = new QosManager(sampleSeconds);
        addQosListener(sampleSeconds, this);
    }

    @Override
    public void addFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.addListener(listener);
    }

    @Override
    public void addQosListener(int seconds, QosManager.StatsInfoListener listener) {
        mQosMgr.addListener(seconds, listener);
    }

    /**
     * Acts only while started and not stopping. onCancelled clears mStarted, so isWorking turns
     * false and later frames are ignored. No method of this class clears mCanceled.
     */
    @Override
    public void cancel() {
        if (mStarted.get() && !mStopping.get()) {
            mCanceled.set(true);
            onCancelled();
        }
    }

    @Override
    public void cancel(boolean immediately) {
        // With immediately true the started and stopping checks are skipped, so the cancel runs in
        // any state.
        if (immediately) {
            mCanceled.set(true);
            onCancelled();
        } else {
            cancel();
        }
    }

    @Override
    public boolean containsListener(Frame.Listener listener) {
        return mFrameListenerMgr.containsListener(listener);
    }

    @Override
    public void enable(boolean enable) {
        mEnabled.set(enable);
    }

    public boolean isCancelled() {
        return mCanceled.get();
    }

    public boolean isSuspending() {
        return mSuspended.get();
    }

    public boolean isWorking() {
        // Frames pass only when all four hold; mSuspended is not part of this check, so suspend
        // alone does not stop frames.
        return mStarted.get() && mEnabled.get() && !mStarting.get() && !mStopping.get();
    }

    /**
     * Output side. With the default policy, a kept 1000-byte frame adds 1 under FRAME and 1000
     * under BYTE for OUTPUT/KEEP, then goes to the frame listeners. A dropped frame is counted
     * under DROP and delivered nowhere, and null or non-working frames are neither counted nor
     * delivered.
     */
    public void notifyFrameListeners(Frame frame) {
        if (frame != null && isWorking()) {

            if (mFrameDropping.shouldDropFrame(frame, false)) {
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.OUTPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME, 1L);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.OUTPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE, frame.size());
            } else {
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.OUTPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME, 1L);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.OUTPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE, frame.size());
                mFrameListenerMgr.notifyListeners(frame);
            }
        }
    }

    public void onCancelled() {
        mStarted.set(false);
    }

    @Override
    public void onNewFrame(Frame frame) {
        if (frame != null && isWorking()) {

            if (mFrameDropping.shouldDropFrame(frame, true)) {
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.FRAME, 1L);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.DROP, Processor.QosStats.Unit.BYTE, frame.size());
            } else {
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.FRAME, 1L);
                mQosMgr.add(frame.streamType(), Processor.QosStats.Endpoint.INPUT, Processor.QosStats.Action.KEEP, Processor.QosStats.Unit.BYTE, frame.size());
                processFrame(frame);
            }
        }
    }

    // Hook for subclasses.
    public void onProceed() {
    }

    public void onStart() {
        // mStarted is set before mStarting is cleared, so start() cannot pass its check again
        // between the two writes.
        mStarted.set(true);
        mStarting.set(false);

        mQosMgr.startStats();

        // Reads the field once into a local, so a concurrent setInfoListener(null) between the
        // check and the call cannot cause a null dereference.
        InfoListener listener = mInfoListener;
        if (listener != null) {
            listener.onProcessorReady();
        }
    }

    public void onStartFailed(int error, String message) {
        // Resets both start flags so start() can be tried again.
        mStarted.set(false);
        mStarting.set(false);

        InfoListener listener = mInfoListener;
        if (listener != null) {
            listener.onProcessorError(error, message);
        }
    }

    @Override
    public void onStatsInfo(QosStats stats) {
        InfoListener listener = mInfoListener;
        if (listener != null) {
            listener.onProcessorQosStats(stats);
        }
    }

    /**
     * QoS sampling and its listeners are removed before the destroyed callback, and frame
     * listeners are removed last; both flags end false.
     */
    public void onStop() {
        mStarted.set(false);
        mStopping.set(false);

        mQosMgr.stopStats();
        mQosMgr.removeAllListeners();

        InfoListener listener = mInfoListener;
        if (listener != null) {
            listener.onProcessorDestroyed();
        }

        mFrameListenerMgr.removeAllListeners();
    }

    // Hook for subclasses.
    public void onSuspend() {
    }

    @Override
    public void proceed() {
        if (mStarted.get() && !mStopping.get() && mSuspended.get()) {
            // The flag is cleared before the hook, so onProceed sees isSuspending() false.
            mSuspended.set(false);
            onProceed();
        }
    }

    /**
     * Default pass-through from the input side to the output side; an override that never calls
     * notifyFrameListeners delivers nothing to frame listeners.
     */
    public void processFrame(Frame frame) {
        notifyFrameListeners(frame);
    }

    @Override
    public void removeFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.removeListener(listener);
    }

    @Override
    public void removeQosListener(QosManager.StatsInfoListener listener) {
        mQosMgr.removeListener(listener);
    }

    @Override
    public void setFrameDropping(Frame.Dropping dropping) {
        mFrameDropping = (dropping == null ? Frame.Dropping.Default : dropping);
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    @Override
    public void start() {
        if (!mStarted.get() && !mStarting.get()) {
            mStarting.set(true);
            onStart();
        }
    }

    @Override
    public void stop() {
        if (mStarted.get() && !mStopping.get()) {
            mStopping.set(true);
            onStop();
        }
    }

    @Override
    public void stopBefore() {
        mFrameListenerMgr.setFinishFlag();
    }

    @Override
    public void suspend() {
        if (mStarted.get() && !mStopping.get()) {
            mSuspended.set(true);
            onSuspend();
        }
    }
}
