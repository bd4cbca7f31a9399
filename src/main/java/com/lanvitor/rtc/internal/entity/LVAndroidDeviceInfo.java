/*
 * Gathers device and app facts through static methods: build fields, the CPU name from
 * /proc/cpuinfo, total RAM from /proc/meminfo, supported ABIs, and the context-based config path,
 * network class, app version and package name. All state lives in process-wide static fields.
 * setContext must run before any of the context-based methods. Total RAM is read once and then
 * kept in memoryKb.
 */
package com.lanvitor.rtc.internal.entity;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.internal.utils.LVNetUtils;
import com.lanvitor.rtc.internal.utils.LVSystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LVAndroidDeviceInfo {
    public static final String TAG = "LVAndroidDeviceInfo";
    /**
     * Shared by every caller and thread. It is null until setContext runs; then appPackageName
     * throws, and the other context-based calls pass null to their helpers.
     */
    public static Context context;
    public static float cpuUsage;
    /**
     * Starts at 1 as a "not read yet" marker. getMemoryKb only trusts values above 1, so a failed
     * read leaves 1 and the next call tries again.
     */
    public static float memoryKb = 1;

    public static void setContext(Context con) {
        context = con;
    }

    public static String brand() {
        return Build.BRAND;
    }

    public static String model() {
        return Build.MODEL;
    }

    public static String systemVersion() {
        // Gives the numeric API level as a string, not the release name.
        return Build.VERSION.SDK_INT + "";
    }

    public static String cpu() {
        String cpuHr = null;
        FileReader fr = null;
        BufferedReader reader = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            reader = new BufferedReader(fr);
            String line;
            while ((line = reader.readLine()) != null) {
                // Takes the first line containing "Hardware" and keeps the text after its first
                // colon, trimmed. When no such line or text is found, Build.HARDWARE is returned
                // instead.
                if (line.contains("Hardware")) {
                    cpuHr = line.split(":")[1].trim();
                    break;
                }
            }
        } catch (IOException e) {
            // ignored; falls back to Build.HARDWARE below
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (TextUtils.isEmpty(cpuHr)) {
            return Build.HARDWARE;
        }
        return cpuHr;
    }

    public static String memory() {
        // Converts kilobytes to gigabytes and rounds up. For example, 3809000 kB / 1024 / 1024 is
        // about 3.63, ceil gives 4, so the result is "4GB". If meminfo could not be read, 1 kB
        // still rounds up to "1GB".
        double total = getMemoryKb() / 1024 / 1024;
        double ram = Math.ceil(total);
        return (int) ram + "GB";
    }

    /**
     * Returns the static cpuUsage field, which stays 0 unless something assigns it.
     */
    public static float cpuUsage() {
        return cpuUsage;
    }

    public static float memoryUsage() {
        return 0.0F;
    }

    public static int micStatus() {
        return 1;
    }

    public static String gpu() {
        return null;
    }

    public static String abis() {
        List<String> abis = new ArrayList<>();
        // API 21 and up lists every supported ABI, most preferred first. Older releases only have
        // the two legacy fields, so the list always has exactly two entries there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
        } else {
            abis.add(Build.CPU_ABI);
            abis.add(Build.CPU_ABI2);
        }
        int count = abis.size();
        if (count == 0) {
            return null;
        }
        // Joins the entries with single spaces and no trailing space. For example, ["arm64-v8a",
        // "armeabi-v7a"] becomes "arm64-v8a armeabi-v7a".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) {
            result.append(abis.get(i));
            if (i != count - 1) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    public static String cameraInfo() {
        return null;
    }

    public static String configPath() {
        File filesDir = LVFileUtils.getConfigFileDir(context);
        // Returns null when the helper gives no directory.
        if (filesDir != null) {
            return filesDir.getAbsolutePath();
        }
        return null;
    }

    public static int netType() {
        return LVNetUtils.getNetworkClass(context);
    }

    public static String appVersion() {
        return LVSystemUtils.getVersionCode(context);
    }

    public static String appPackageName() {
        return context.getPackageName();
    }

    public static float getMemoryKb() {
        if (memoryKb > 1) {
            return memoryKb;
        }

        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fileReader, 8192);
            // The first line of /proc/meminfo is the total, e.g. "MemTotal:  3809000 kB".
            // Splitting on whitespace puts the number at index 1.
            String meminfo = br.readLine();
            meminfo = meminfo.split("\\s+")[1];
            br.close();
            if (meminfo != null) {
                memoryKb = Float.valueOf(meminfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memoryKb;
    }

}
