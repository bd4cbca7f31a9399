/*
 * Builds the vertex and texture-coordinate buffers for a full-screen quad, picking one of four
 * texture-coordinate tables by Prefab. Vertex positions never change; only the texture coordinates
 * are swapped to mirror the image. The getters hand buffers, counts and strides to a draw call
 * such as Texture2dProgram.draw.
 */
package com.lanvitor.rtc.internal.capture.gles;

import java.nio.FloatBuffer;

/**
 * A full-viewport quad (triangle strip) with texture coordinates, optionally mirrored
 * horizontally, vertically or both by swapping the texture coordinates.
 */
public class Drawable2d {
    public static final int SIZEOF_FLOAT = 4;

    /**
     * Vertices in strip order: bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Pairs with the vertices in order: texture (0,0) maps to the bottom-left vertex and (1,1) to
     * the top-right.
     */
    public static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };
    /**
     * u is swapped per row, so the screen's left edge samples the texture's right edge.
     */
    public static final float[] FULL_RECTANGLE_H_MIRROR_TEX_COORDS = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    };
    /**
     * v is swapped per column, so the screen's bottom samples the texture's top.
     */
    public static final float[] FULL_RECTANGLE_V_MIRROR_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    /**
     * Both u and v swapped, which turns the image by 180 degrees.
     */
    public static final float[] FULL_RECTANGLE_HV_MIRROR_TEX_COORDS = {
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f
    };

    public enum Prefab {
        FULL_RECTANGLE, FULL_RECTANGLE_H_MIRROR, FULL_RECTANGLE_V_MIRROR, FULL_RECTANGLE_HV_MIRROR
    }

    public FloatBuffer mVertexArray;
    public FloatBuffer mTexCoordArray;
    public int mVertexCount;
    public int mCoordsPerVertex;
    public int mVertexStride;
    public int mTexCoordStride;

    /**
     * FULL_RECTANGLE and any unlisted value fall through to the unmirrored coordinates.
     */
    public Drawable2d(Prefab shape) {
        float[] tex;
        switch (shape) {
            case FULL_RECTANGLE_H_MIRROR:
                tex = FULL_RECTANGLE_H_MIRROR_TEX_COORDS;
                break;
            case FULL_RECTANGLE_V_MIRROR:
                tex = FULL_RECTANGLE_V_MIRROR_TEX_COORDS;
                break;
            case FULL_RECTANGLE_HV_MIRROR:
                tex = FULL_RECTANGLE_HV_MIRROR_TEX_COORDS;
                break;
            default:
                tex = FULL_RECTANGLE_TEX_COORDS;
        }
        mVertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        mTexCoordArray = GlUtil.createFloatBuffer(tex);
        mCoordsPerVertex = 2;
        // Two floats of 4 bytes each: 8-byte stride for positions and for texture coordinates
        // alike.
        mVertexStride = mCoordsPerVertex * SIZEOF_FLOAT;
        // 8 floats / 2 per vertex = 4 vertices, one triangle-strip quad.
        mVertexCount = FULL_RECTANGLE_COORDS.length / mCoordsPerVertex;
        mTexCoordStride = 2 * SIZEOF_FLOAT;
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public int getVertexCount() {
        return mVertexCount;
    }

    public int getVertexStride() {
        return mVertexStride;
    }

    public int getTexCoordStride() {
        return mTexCoordStride;
    }

    public int getCoordsPerVertex() {
        return mCoordsPerVertex;
    }
}
