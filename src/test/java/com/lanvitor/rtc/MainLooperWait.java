package com.lanvitor.rtc;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waits that run the main looper's callbacks while other threads work. */
public final class MainLooperWait {

    /** Idles the main looper until cond holds; fails after 5 s. */
    public static void await(BooleanSupplier cond) {
        await(cond, 5000);
    }

    public static void await(BooleanSupplier cond, long timeoutMs) {
        assertTrue("timed out", waitFor(cond, timeoutMs));
    }

    /** Idles the main looper until cond holds or timeoutMs pass; says whether it holds. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Idles the main looper again and again for ms. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        } while (System.currentTimeMillis() < end);
    }
}
