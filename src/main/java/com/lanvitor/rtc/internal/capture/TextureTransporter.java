/*
 * Forwards captured texture frames to the engine's sendVideoFrame, tagging each frame with side
 * information from the room callback, but only while the inherited processor reports that it is
 * working. It takes frames by texture ID rather than through a Surface. The stored width and
 * height serve getWidth and getHeight and are kept apart from each frame's own size.
 */
package com.lanvitor.rtc.internal.capture;

import android.view.Surface;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.internal.base.BaseProcessor;
import com.lanvitor.rtc.internal.base.SurfaceProcessor;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;

public class TextureTransporter extends BaseProcessor implements SurfaceProcessor {
    public static final String TAG = "TextureTransporter";
    public LVRTCCallback mLiveRoomCallback;
    public LVRTCEngine mLiveSolution;
    /**
     * Volatile so a resolution set on one thread is visible to readers on another.
     */
    public volatile int mHeight;
    public volatile int mWidth;

    @Override
    public Surface getSurface() {
        // Returns no Surface, because frames arrive through onTextureFrameCaptured instead.
        return null;
    }

    public TextureTransporter(LVRTCEngine solution, int width, int height) {
        super(5);
        LMEngineLogger.log(TAG, "TextureTransporter()  width: " + width + ", height: " + height);
        this.mLiveSolution = solution;
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    public void setResolution(int width, int height) {
        LMEngineLogger.log(TAG, "setResolution  width: " + width + ", height: " + height);
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    public void onSurfaceFailed() {
    }

    public void onTextureFrameCaptured(int textureId, int width, int height, float[] transform, long timestamp) {
        // Frames are dropped when there is no engine or the processor is not working.
        if (this.mLiveSolution != null && isWorking()) {
            // Local copies keep the null check and the call on the same references if the setters
            // run at the same time.
            LVRTCEngine liveSolution = this.mLiveSolution;
            LVRTCCallback liveRoomCallback = this.mLiveRoomCallback;
            // The frame's own width and height are sent, not mWidth and mHeight. Side info is an
            // empty string when no callback is set.
            liveSolution.sendVideoFrame(textureId, width, height, transform, timestamp, liveRoomCallback != null ? liveRoomCallback.onMediaSideInfoInPublishVideoFrame() : "");
        }
    }

    @Override
    public void onSurfaceUpdated(long timestamp) {
    }

    public void setLiveRoomCallback(LVRTCCallback liveRoomCallback) {
        this.mLiveRoomCallback = liveRoomCallback;
    }

    @Override
    public int getWidth() {
        return this.mWidth;
    }

    @Override
    public int getHeight() {
        return this.mHeight;
    }

    private void log(String msg) {
        LMEngineLogger.log(TAG, msg);
    }
}
