package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

/**
 * Conversions between GL 4x4 texture matrices and android.graphics.Matrix.
 */
public class RendererCommon {

    /**
     * A column-major 4x4 GL matrix acting on (x, y, 0, 1) as a 3x3 android Matrix; z is dropped.
     */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /**
     * The inverse of convertMatrixToAndroidGraphicsMatrix, with z passed through.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8],
        };
    }
}
