package com.lanvitor.rtc.internal.base;

import android.view.Surface;

/**
 * A processor the local renderer draws into: through its Surface when it has one, at the
 * processor's width and height.
 */
public interface SurfaceProcessor extends Processor {

    /**
     * The Surface to draw frames into, or null when frames are handed over another way.
     */
    Surface getSurface();

    /**
     * Changes the output size; the Surface may be replaced.
     */
    void setResolution(int width, int height);

    /**
     * The renderer could not draw into the Surface.
     */
    void onSurfaceFailed();

    /**
     * A frame with this timestamp was drawn into the Surface.
     */
    void onSurfaceUpdated(long timestamp);

    int getWidth();

    int getHeight();
}
