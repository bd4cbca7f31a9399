package com.lanvitor.rtc.callback;

import android.graphics.Bitmap;

/**
 * Result of a camera snapshot: code 0 with the picture, or a non-zero code (-1: no capture) and
 * null.
 */
public interface LVSnapshotCallback {
    void onCameraSnapshotComplete(int code, Bitmap bitmap);
}
