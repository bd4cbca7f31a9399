package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class LVSystemUtils {
    /**
     * The app's version code as text, or "" when the package cannot be read.
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
