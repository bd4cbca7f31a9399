package com.lanvitor.rtc.internal.capture;

import android.hardware.Camera;
import android.util.Size;

import java.util.List;

/**
 * Picks the camera output size for a requested capture size. Camera sizes are landscape.
 */
public class CameraPreviewHelper {

    /**
     * The requested size when the camera supports it, else the closest aspect ratio and, among
     * those, the closest area.
     */
    public static Size getOptimalCamera2Size(Size[] sizes, int width, int height) {
        int w = Math.max(width, height);
        int h = Math.min(width, height);
        float ratio = (float) w / h;
        Size best = sizes[0];
        float bestRatioDiff = Float.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Size size : sizes) {
            if (size.getWidth() == w && size.getHeight() == h) {
                return size;
            }
            float ratioDiff = Math.abs((float) size.getWidth() / size.getHeight() - ratio);
            long areaDiff = Math.abs((long) size.getWidth() * size.getHeight() - (long) w * h);
            if (ratioDiff < bestRatioDiff - 0.0001f || (Math.abs(ratioDiff - bestRatioDiff) <= 0.0001f && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }

    /**
     * The requested size when the camera supports it, else CameraHelper.getOptimalPreviewSize's
     * choice. A portrait request (not isLandscape, width < height) is turned to landscape first.
     */
    public static Camera.Size getRealOptimalPreviewSize(Camera.Parameters params, int width, int height, boolean isLandscape) {
        int w = width;
        int h = height;
        if (!isLandscape && width < height) {
            w = height;
            h = width;
        }
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            if (size.width == w && size.height == h) {
                return size;
            }
        }
        return CameraHelper.getOptimalPreviewSize(sizes, w, h);
    }
}
