/*
 * Checks two pieces of the processing base: an I420Reader2 whose frame listener throws, and
 * Processor.QosManager stats rounds run on a HandlerThread of their own. qos() starts that thread
 * and builds the manager on its looper. round() then queues a latch behind whatever the manager
 * has already posted, so once it returns, every due stats round has run and its listener calls are
 * in reports. tearDown quits the thread after each test.
 */
package com.lanvitor.rtc.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local-frame reader's listeners and the QoS stats of processors, on a stats thread of their own. */
@RunWith(RobolectricTestRunner.class)
public class ProcessorsTest {
    /**
     * Long property that each test adds to and that the listeners read back from each round's
     * stats.
     */
    static final String X = Processor.QosData.defineLongProp("x");

    final HandlerThread thread = new HandlerThread("stats");
    final List<Long> reports = new CopyOnWriteArrayList<>();
    Processor.QosManager qos;

    @After
    public void tearDown() {
        thread.quit();
    }

    /**
     * Must be called once per test, before startStats, because starting a HandlerThread twice
     * throws; it also sets the qos field that the self-removing listener reads.
     */
    Processor.QosManager qos() {
        thread.setDaemon(true);
        thread.start();
        return qos = new Processor.QosManager(1, thread.getLooper());
    }

    /** Runs the stats thread's due rounds; with next, a second passes first. */
    void round(boolean next) throws InterruptedException {
        // The sleep lets a full second pass, so the round opened earlier is due when the latch is
        // posted.
        if (next) {
            SystemClock.sleep(1000);
        }
        CountDownLatch done = new CountDownLatch(1);
        // A handler's queue runs messages in time order, so the countdown runs only after messages
        // already due on the stats thread.
        new Handler(thread.getLooper()).post(done::countDown);
        assertTrue("stats thread stuck", done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aThrowingFrameListenerDoesNotBlockStop() throws InterruptedException {
        I420Reader2 reader = new I420Reader2(16, 16);
        reader.start();
        reader.addFrameListener(frame -> {
            throw new IllegalStateException("listener");
        });
        // The listener's exception comes out of notifyFrameListeners to the caller; it is not
        // swallowed.
        assertThrows(IllegalStateException.class, () -> reader.notifyFrameListeners(new I420Frame(16, 16)));
        // stop runs on a daemon thread so a stop that blocks fails the isAlive check after the 5 s
        // join instead of hanging the run.
        Thread stop = new Thread(reader::stop);
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse("stop blocked", stop.isAlive());
    }

    @Test
    public void aRestartReportsOnlyWhatCameAfterIt() throws InterruptedException {
        qos().addListener(1, stats -> reports.add(stats.queryLong(X)));
        qos.startStats();
        round(false); // opens the window
        qos.addLong(X, 1);
        // Reports 1, the only value added in this first window.
        round(true);
        qos.addLong(X, 2);
        // Stopping before the next round drops the 2; restarting opens a new window, so only the 3
        // is reported, giving [1, 3].
        qos.stopStats();
        qos.startStats();
        round(false);
        qos.addLong(X, 3);
        round(true);
        assertEquals(List.of(1L, 3L), reports);
    }

    @Test
    public void aStatsListenerMayRemoveItselfInItsCallback() throws InterruptedException {
        // One-element array, so the lambda can refer to itself when it removes itself.
        Processor.QosManager.StatsInfoListener[] once = {null};
        once[0] = stats -> {
            reports.add(stats.queryLong(X));
            qos.removeListener(once[0]);
        };
        qos().addListener(1, once[0]);
        qos.startStats();
        round(false);
        qos.addLong(X, 1);
        round(true);
        // With the listener gone, this round adds nothing. A removal that threw on the stats
        // thread would end that thread, and this round would then fail as stuck.
        round(true);
        assertEquals(List.of(1L), reports);
    }
}
