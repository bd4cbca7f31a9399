package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import com.lanvitor.rtc.internal.entity.LVAndroidDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples the total CPU use from /proc/stat every few seconds into LVAndroidDeviceInfo.cpuUsage
 * (percent of all cores busy since the previous sample).
 */
public class CpuMonitor {
    public static final String STAT_PATH = "/proc/stat";
    public static final int SAMPLE_INTERVAL_MS = 2000;

    public Timer mTimer;
    public long mLastBusy = -1;
    public long mLastTotal = -1;

    public CpuMonitor(Context context) {
        mTimer = new Timer("CpuMonitor", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 0, SAMPLE_INTERVAL_MS);
    }

    public static boolean isSupported() {
        return new File(STAT_PATH).canRead();
    }

    /**
     * The first line of /proc/stat: "cpu user nice system idle iowait irq softirq steal guest
     * guest_nice"; guest and guest_nice are already in user and nice, so they are not added.
     */
    public synchronized void sample() {
        try (BufferedReader reader = new BufferedReader(new FileReader(STAT_PATH))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length && i <= 8; i++) {
                total += Long.parseLong(fields[i]);
            }
            // idle and iowait are the time not spent working
            long busy = total - Long.parseLong(fields[4]) - (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            if (mLastTotal >= 0 && total > mLastTotal) {
                LVAndroidDeviceInfo.cpuUsage = 100f * (busy - mLastBusy) / (total - mLastTotal);
            }
            mLastBusy = busy;
            mLastTotal = total;
        } catch (Exception e) {
            LMEngineLogger.log("CpuMonitor", "sample failed: " + e.getMessage());
        }
    }

    /**
     * Stops sampling.
     */
    public synchronized void reset() {
        mTimer.cancel();
        mLastBusy = -1;
        mLastTotal = -1;
    }
}
