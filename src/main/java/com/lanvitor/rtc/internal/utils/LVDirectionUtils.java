/*
 * Reports screen rotation in two forms. init caches the default Display, and getRotation()
 * converts that cached display's rotation to degrees. getRotation(context) instead queries the
 * display each time and returns the raw Surface constant.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class LVDirectionUtils {
    public static Display windowDisplay;

    /**
     * Requires init to have set windowDisplay. ROTATION_0 and any unmatched value both map to 0
     * degrees.
     */
    public static int getRotation() {
        int degrees = 0;
        switch (windowDisplay.getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        return degrees;
    }

    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return -1;
        }
        // Returns the Surface constant, not degrees; for example ROTATION_90 yields 1. A missing
        // WindowManager yields -1.
        return wm.getDefaultDisplay().getRotation();
    }

    public static void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }

        windowDisplay = wm.getDefaultDisplay();
    }
}
