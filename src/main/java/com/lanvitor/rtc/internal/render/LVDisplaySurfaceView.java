/*
 * SurfaceView that can pin its buffer size to the rotated video frame, cropped to the view's
 * aspect ratio, instead of the layout size. updateSurfaceSize runs on each layout pass and when
 * the surface is created. It calls setFixedSize only when the computed size differs from the
 * cached surfaceWidth/surfaceHeight, and otherwise returns to layout sizing. The caller sets
 * enableFixedSize and the rotated frame fields directly; changes take effect on the next layout or
 * surface creation.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanvitor.rtc.internal.utils.LMEngineLogger;

public class LVDisplaySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "SurfaceViewRenderer";

    /**
     * While false, the surface always follows the layout size.
     */
    public boolean enableFixedSize = false;
    /**
     * Resource entry name of the view id, or empty when it cannot be resolved; used only as a log
     * prefix.
     */
    public final String resourceName;
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * Rotated frame size; a zero in either field turns fixed sizing off.
     */
    public int rotatedFrameWidth;
    public int rotatedFrameHeight;

    public LVDisplaySurfaceView(Context context) {
        super(context);
        resourceName = getResourceName();
        getHolder().addCallback(this);
    }

    public LVDisplaySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resourceName = getResourceName();
        getHolder().addCallback(this);
    }

    private String getResourceName() {
        try {
            return this.getResources().getResourceEntryName(this.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private void logD(String string) {
        LMEngineLogger.log(TAG, resourceName + ": " + string);
    }

    private void updateSurfaceSize() {
        // Example: a 1080x1920 view (ratio 0.5625) and a 1280x720 frame (ratio 1.78). The frame is
        // wider, so the drawn size is (int)(720*0.5625)=405 by 720, and capping at the view keeps
        // 405x720.
        if (this.enableFixedSize && this.rotatedFrameWidth != 0 && this.rotatedFrameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
            float layoutAspectRatio = (float) this.getWidth() / this.getHeight();
            float frameAspectRatio = (float) this.rotatedFrameWidth / this.rotatedFrameHeight;
            int drawnFrameWidth;
            int drawnFrameHeight;
            if (frameAspectRatio > layoutAspectRatio) {
                drawnFrameWidth = (int) (this.rotatedFrameHeight * layoutAspectRatio);
                drawnFrameHeight = this.rotatedFrameHeight;
            } else {
                drawnFrameWidth = this.rotatedFrameWidth;
                // Example: a 1920x1080 view (ratio 1.78) and a 720x1280 frame. Width stays 720 and
                // height is (int)(720/1.78)=405.
                drawnFrameHeight = (int) (this.rotatedFrameWidth / layoutAspectRatio);
            }

            int width = Math.min(this.getWidth(), drawnFrameWidth);
            int height = Math.min(this.getHeight(), drawnFrameHeight);
            this.logD("updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.rotatedFrameWidth + "x" + this.rotatedFrameHeight + ", requested surface size: " + width + "x" + height + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
            // Skipping an unchanged size avoids calling setFixedSize on every layout.
            if (width != this.surfaceWidth || height != this.surfaceHeight) {
                this.surfaceWidth = width;
                this.surfaceHeight = height;
                this.getHolder().setFixedSize(width, height);
            }
        } else {
            // Clearing the cache makes the next fixed-size pass always call setFixedSize.
            this.surfaceHeight = this.surfaceWidth = 0;
            this.getHolder().setSizeFromLayout();
        }

    }

    /**
     * Layout changes the view width and height used for the aspect ratio, so the size is
     * recomputed here.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.updateSurfaceSize();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Cache cleared so a new surface gets its fixed size again even if the dimensions match
        // the old one.
        this.surfaceWidth = this.surfaceHeight = 0;
        this.updateSurfaceSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

}
