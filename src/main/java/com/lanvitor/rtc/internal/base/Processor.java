package com.lanvitor.rtc.internal.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Processor base interface, defines base behaviours of audio/video processing
 */
public interface Processor extends Frame.Listener {

    /**
     * Starts to prepare for processing, which occurs before {@code proceed}
     */
    void start();

    /**
     * Expects the processor to get prepared and start processing upon receiving the proceed signal
     */
    void proceed();

    /**
     * Expects the processor to stop immediately
     */
    void cancel();

    /**
     * Expects the processor to stop immediately
     */
    void cancel(boolean mightInterrupt);

    /**
     * Expects the processor to stop, maybe after some actions such as waiting for remaining frames
     * to be processed before terminating
     */
    void stop();


    /**
     * Expects the processor to stop, finishing processing remaining input frames before terminating
     */
    void stopBefore();

    /**
     * Expects the processor to suspend processing
     */
    void suspend();

    interface QosStats {

        enum Endpoint {
            INPUT,
            OUTPUT
        }

        enum Action {
            KEEP,
            DROP
        }

        enum Unit {
            FRAME,
            BYTE
        }

        /**
         * In QosData, this is the millisecond offset from QosManager.startStats at which the
         * window opened (true) or closed (false).
         */
        long tick(boolean start);

        long queryLong(String prop);

        String queryString(String prop);

        long query(Frame.StreamType type, Endpoint endpoint, Action action, Unit unit);
    }

    interface InfoListener {

        void onProcessorReady();

        void onProcessorError(int errorCode, String errorMessage);

        void onProcessorDestroyed();

        void onProgress(long current, long total);

        void onProcessorQosStats(QosStats stats);
    }

    class QosManager {

        public ReentrantReadWriteLock mListenersLock = new ReentrantReadWriteLock();
        public SparseArray<ListenerCluster> mListeners = new SparseArray<>();

        public ReentrantReadWriteLock mCommonDataLock = new ReentrantReadWriteLock();
        public HashMap<String, String> mCommonData = new HashMap<>();

        /**
         * These pairs are copied into every report just before delivery. They are never cleared,
         * so they carry over to every later period, and the latest value for a key wins.
         */
        public void setCommonString(String prop, String value) {
            mCommonDataLock.writeLock().lock();
            mCommonData.put(prop, value);
            mCommonDataLock.writeLock().unlock();
        }

        public long mCounter;

        /**
         * Defines interface for qos data listening
         */
        public interface StatsInfoListener {

            void onStatsInfo(QosStats stats);
        }

        /**
         * One sampling period: its round count, the data collected in it, and the listeners that
         * receive it.
         */
        private static class ListenerCluster {

            public int times;
            public QosData data = new QosData();
            public final Object dataLock = new Object();
            public HashSet<StatsInfoListener> listeners = new HashSet<>();
        }

        /**
         * Adds a qos data listener which will be invoked every {@code seconds}.
         * Calibrates the {@code seconds} with {@link #mMinSampleSeconds}.
         *
         * @param seconds  the {@code listener} will be invoked on data set in this period of time
         * @param listener some data will be set to will be called after every {@code seconds}
         */
        public void addListener(int seconds, StatsInfoListener listener) {
            if (listener == null) return;
            // Turns seconds into a count of alarm rounds, rounded up. For example, with
            // mMinSampleSeconds = 2, a request for 5 gives (5 + 1) / 2 = 3 rounds, so the listener
            // is called every 6 seconds. Any request up to the minimum gives 1 round.
            seconds = seconds > mMinSampleSeconds
                    ? (seconds + mMinSampleSeconds - 1) / mMinSampleSeconds
                    : 1;
            mListenersLock.writeLock().lock();
            // Clusters are keyed by round count, so listeners whose periods round to the same
            // value share one QosData. The same listener added with two periods ends up in two
            // clusters.
            ListenerCluster cluster = mListeners.get(seconds);
            if (cluster == null) {
                cluster = new ListenerCluster();
                cluster.times = seconds;
                mListeners.put(seconds, cluster);
            }
            cluster.listeners.add(listener);
            mListenersLock.writeLock().unlock();
        }

        /**
         * Called on the handler thread at the start of each round, before the listeners lock is
         * taken.
         */
        public void preCallListeners() {

        }

        /**
         * Removes all qos listeners
         */
        public void removeAllListeners() {
            // Empties each cluster's set before dropping the clusters.
            mListenersLock.writeLock().lock();
            for (int i = 0; i < mListeners.size(); i++) {
                ListenerCluster cluster = mListeners.valueAt(i);
                cluster.listeners.clear();
            }
            mListeners.clear();
            mListenersLock.writeLock().unlock();
        }

        /**
         * Removes {@code listener} from listener list
         *
         * @param listener the listener to remove
         */
        public void removeListener(StatsInfoListener listener) {
            if (listener == null) {
                return;
            }
            mListenersLock.writeLock().lock();
            // A cluster left with no listeners stays in the array and keeps being filled and
            // cleared on schedule.
            for (int i = 0; i < mListeners.size(); i++) {
                ListenerCluster cluster = mListeners.valueAt(i);
                cluster.listeners.remove(listener);
            }
            mListenersLock.writeLock().unlock();
        }

        public int mMinSampleSeconds;
        public Handler mHandler;
        public AtomicBoolean mStarted = new AtomicBoolean(false);
        public Handler.Callback mHandlerCallback = new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // An alarm that is already being handled when stopStats runs is consumed here
                // without reporting.
                if (!mStarted.get()) return true;
                switch (msg.what) {
                    case MSG_ALARM:
                        onAlarm();
                        break;
                }
                return true;
            }
        };

        /**
         * Creates a qos manager, default running on main thread with given min sampling seconds
         *
         * @param minSampleSeconds qos data collection interval
         */
        public QosManager(int minSampleSeconds) {
            this(minSampleSeconds, Looper.getMainLooper());
        }

        /**
         * Creates a qos manager running on the given thread looper with given min sampling seconds
         *
         * @param minSampleSeconds qos data collection interval
         * @param looper           the looper on which the qos manager runs and
         *                         qos listeners will get called
         */
        public QosManager(int minSampleSeconds, Looper looper) {
            // Clamped to at least 1 so the rounding in addListener never divides by zero and the
            // alarm delay is never zero.
            mMinSampleSeconds = Math.max(minSampleSeconds, 1);
            // Alarms and every StatsInfoListener callback run on this looper's thread. By default
            // that is the main thread.
            mHandler = new Handler(looper, mHandlerCallback);
        }

        public static final int MSG_ALARM = 1;
        public long mStartStatsTimeStampNanos;

        /**
         * Every recorder below does nothing until startStats. It writes into each cluster's own
         * data, so each period keeps its own totals. The read lock lets recorders run at the same
         * time, and dataLock orders them against a report in progress.
         */
        public void addLong(String prop, long value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.addLong(prop, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        public void max(String prop, long value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.max(prop, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }


        /**
         * Adds {@code value} to the corresponding param
         *
         * @param type     the param stream type
         * @param endpoint the param endpoint, input or output
         * @param action   the param action, keep or drop
         * @param unit     the param unit, frame or byte
         * @param value    the value to be add to the param
         */
        public void add(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.add(type, endpoint, action, unit, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        public void set(Frame.StreamType type, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.set(type, endpoint, action, unit, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        public void setLong(String prop, long value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.setLong(prop, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        public void setString(String prop, String value) {
            if (mStarted.get()) {
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    ListenerCluster cluster = mListeners.valueAt(i);
                    synchronized (cluster.dataLock) {
                        cluster.data.setString(prop, value);
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        /**
         * Starts qos stats
         */
        public void startStats() {
            // The first alarm is sent with no delay. Only that round starts every cluster's
            // window, so values recorded before it are dropped.
            if (!mStarted.get()) {
                mStarted.set(true);
                mStartStatsTimeStampNanos = System.nanoTime();
                // Clearing any pending alarm first keeps at most one alarm queued.
                mHandler.removeMessages(MSG_ALARM);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0));
            }
        }

        /**
         * Stops qos stats
         */
        public void stopStats() {
            if (mStarted.get()) {
                mStarted.set(false);
                mHandler.removeMessages(MSG_ALARM);
                // Ends every window, so the next start opens them afresh at round 0.
                mCounter = 0;
                mListenersLock.readLock().lock();
                for (int i = 0; i < mListeners.size(); i++) {
                    synchronized (mListeners.valueAt(i).dataLock) {
                        mListeners.valueAt(i).data.stop();
                    }
                }
                mListenersLock.readLock().unlock();
            }
        }

        private void callListeners() {
            if (!mStarted.get()) return;
            preCallListeners();
            // The write lock is reentrant, so a listener may add or remove listeners; it then
            // changes the sets, not the copies iterated here.
            mListenersLock.writeLock().lock();
            SparseArray<ListenerCluster> clusters = mListeners.clone();
            for (int i = 0; i < clusters.size(); i++) {
                ListenerCluster cluster = clusters.valueAt(i);
                // A cluster reports on the rounds where the counter is a multiple of its times.
                // mCounter is reset by stopStats, not by startStats.
                if (mCounter % cluster.times == 0) {
                    synchronized (cluster.dataLock) {
                        // On the first round after start, data has not been started yet, so no
                        // listener is called. The round only opens the window.
                        if (cluster.data.isStarted()) {
                            cluster.data.stop();
                            mCommonDataLock.readLock().lock();
                            for (Map.Entry<String, String> commonEntry : mCommonData.entrySet()) {
                                // Writes to the Bundle directly because stop() has just cleared
                                // the started state, and setString would now drop the value.
                                cluster.data.mData.putString(commonEntry.getKey(), commonEntry.getValue());
                            }
                            mCommonDataLock.readLock().unlock();
                            // Listeners get the live QosData while dataLock is held. It is cleared
                            // right after they return, so anything kept must be copied inside the
                            // callback.
                            for (StatsInfoListener listener : cluster.listeners.toArray(new StatsInfoListener[0])) {
                                listener.onStatsInfo(cluster.data);
                            }
                        }
                        // Each reporting round closes one window and opens the next one. All
                        // windows measure their ticks from mStartStatsTimeStampNanos.
                        cluster.data.clear();
                        cluster.data.start(mStartStatsTimeStampNanos);
                    }
                }
            }
            mListenersLock.writeLock().unlock();
            mCounter++;
        }

        private void onAlarm() {
            callListeners();
            // Removing before re-posting keeps a single alarm chain even if another MSG_ALARM was
            // queued. The delay is whole seconds in milliseconds, for example 2 gives 2000 ms.
            mHandler.removeMessages(MSG_ALARM);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ALARM, mMinSampleSeconds, 0), mMinSampleSeconds * 1000L);
        }
    }

    /**
     * Default implementation class for qos data
     */
    class QosData implements QosStats {

        /**
         * Zero means stopped. While it is zero, setLong, setString, addLong and max all ignore
         * writes.
         */
        public long mStartTimeNanos;
        public long mStartTick;
        public Bundle mData = new Bundle();

        public static final String PROP_TICK_START = defineLongProp("tick_start");
        public static final String PROP_TICK_END = defineLongProp("tick_end");

        public void start(long originNanos) {
            mStartTimeNanos = System.nanoTime();
            // Window start in ms since origin. For example, starting 2,500,000,000 ns after origin
            // gives tick_start 2500.
            mStartTick = (mStartTimeNanos - originNanos) / 1_000_000L;
            setLong(PROP_TICK_START, mStartTick);
        }

        public void stop() {
            // tick_end must be written before mStartTimeNanos is zeroed, because setLong ignores
            // writes once it is zero. The value is the elapsed ms plus the start tick, for example
            // 2500 + 3000 = 5500.
            setLong(PROP_TICK_END, (System.nanoTime() - mStartTimeNanos) / 1_000_000L + mStartTick);
            mStartTimeNanos = 0;
        }

        public static String defineLongProp(String key) {
            return "l_" + key;
        }

        public static String defineStringProp(String key) {
            return "s_" + key;
        }

        public static String standardPropName(
                Frame.StreamType streamType,
                QosStats.Endpoint endpoint,
                QosStats.Action action,
                QosStats.Unit unit) {
            // Enum toString values joined with underscores under the long prefix, for example
            // "l_<type>_INPUT_DROP_BYTE".
            return defineLongProp(streamType + "_" + endpoint + "_" + action + '_' + unit);
        }

        public void setLong(String prop, long value) {
            if (isStarted()) {
                mData.putLong(prop, value);
            }
        }

        public void setString(String prop, String value) {
            if (isStarted()) {
                mData.putString(prop, value);
            }
        }

        @Override
        public long queryLong(String prop) {
            // A property that was never written reads as 0. The string form reads as null.
            return mData.getLong(prop, 0L);
        }

        @Override
        public String queryString(String prop) {
            return mData.getString(prop, null);
        }

        @Override
        public long query(Frame.StreamType streamType, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit) {
            return queryLong(standardPropName(streamType, endpoint, action, unit));
        }

        public void addLong(String prop, long value) {
            if (isStarted()) {
                // A missing entry counts as 0, so the first add stores the value itself.
                mData.putLong(prop, mData.getLong(prop) + value);
            }
        }

        public void clear() {
            mData.clear();
        }

        public boolean isStarted() {
            return mStartTimeNanos != 0;
        }

        public void max(String prop, long value) {
            if (isStarted()) {
                // A missing entry counts as 0, so the first negative value is stored as 0.
                mData.putLong(prop, mData.getLong(prop) > value ? mData.getLong(prop) : value);
            }
        }

        public void set(Frame.StreamType streamType, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            setLong(standardPropName(streamType, endpoint, action, unit), value);
        }

        public void add(Frame.StreamType streamType, QosStats.Endpoint endpoint, QosStats.Action action, QosStats.Unit unit, long value) {
            addLong(standardPropName(streamType, endpoint, action, unit), value);
        }

        @Override
        public long tick(boolean start) {
            return queryLong(start ? PROP_TICK_START : PROP_TICK_END);
        }
    }

    /**
     * Adds a frame listener {@code listener} to the processor, expecting frame called on frame
     * arrival and/or frame departure depending on the implementation
     *
     * @param listener the listener to add
     */
    void addFrameListener(Frame.Listener listener);

    /**
     * Removes a frame listener {@code listener} from the frame listener list
     *
     * @param listener the listener to remove
     */
    void removeFrameListener(Frame.Listener listener);

    /**
     * Determines whether the listener identified as {@code listener} is in the frame listener list
     *
     * @param listener the frame listener to check
     * @return {@code true}/{@code false} if the listener is in the frame listener list or not
     */
    boolean containsListener(Frame.Listener listener);

    /**
     * Adds an info listener, which will receive informing events
     *
     * @param listener the listener to add
     */
    void setInfoListener(InfoListener listener);

    /**
     * Adds a qos listener, which will get stats events every
     * {@code seconds}
     *
     * @param seconds  interval time between two adjacent stats callback
     * @param listener the qos stats listener
     */
    void addQosListener(int seconds, Processor.QosManager.StatsInfoListener listener);

    /**
     * Removes an qos listener {@code listener} from the qos listener list
     *
     * @param listener the listener to remove
     */
    void removeQosListener(Processor.QosManager.StatsInfoListener listener);

    /**
     * Sets frame dropping policy to the processor
     *
     * @param dropping the policy to set
     */
    void setFrameDropping(Frame.Dropping dropping);

    /**
     * Enables or disables the processor; a disabled one refuses frames
     */
    void enable(boolean enable);
}
