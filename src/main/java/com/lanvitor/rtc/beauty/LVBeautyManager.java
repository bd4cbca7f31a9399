/*
 * Forwards beauty, brightness and tone levels unchanged to the BeautyFilterManager passed to the
 * constructor, which must be non-null before any setter is called.
 */
package com.lanvitor.rtc.beauty;

import com.lanvitor.rtc.internal.filter.BeautyFilterManager;

public class LVBeautyManager {
    public BeautyFilterManager mFilterManager;

    public LVBeautyManager(BeautyFilterManager beautyFilterManager) {
        this.mFilterManager = beautyFilterManager;
    }

    public void setBeautyLevel(float level) {
        mFilterManager.setBeautyLevel(level);
    }

    public void setBrightLevel(float level) {
        mFilterManager.setBrightLevel(level);
    }

    public void setToneLevel(float level) {
        mFilterManager.setToneLevel(level);
    }
}
