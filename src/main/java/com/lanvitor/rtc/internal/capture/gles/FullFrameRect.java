package com.lanvitor.rtc.internal.capture.gles;

import android.opengl.Matrix;

/**
 * This class essentially represents a viewport-sized sprite that will be rendered with a texture, usually from an external source like the camera or video decoder.
 */
public class FullFrameRect {
    /**
     * Four fixed quads, chosen in drawFrame() by the two mirror flags when no drawable is passed
     * in. The shared instances are reused on every frame instead of being built per call.
     */
    public final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    public final Drawable2d mRectDrawableHMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_H_MIRROR);
    public final Drawable2d mRectDrawableVMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_V_MIRROR);
    public final Drawable2d mRectDrawableHVMirror = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE_HV_MIRROR);
    public Texture2dProgram mProgram;

    /**
     * Prepares the object.
     *
     * @param program The program to use.  FullFrameRect takes ownership, and will release the program when no longer needed.
     */
    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;

        // mIdentMatrix is declared further down, but field initializers run before the constructor
        // body, so the array already exists here.
        Matrix.setIdentityM(mIdentMatrix, 0);
    }

    /**
     * Changes the program.  The previous program will be released.
     * <p>
     * The appropriate EGL context must be current.
     */
    public void changeProgram(Texture2dProgram program) {
        // The old program is released before the swap, so mProgram must be non-null. After
        // release() has set it to null, this call throws.
        mProgram.release();
        mProgram = program;
    }

    /**
     * Creates a texture object suitable for use with drawFrame().
     */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }


    /**
     * Identity texture matrix used when drawFrame() receives a null texMatrix. It is set once in
     * the constructor and must not be modified by callers.
     */
    public float[] mIdentMatrix = new float[16];

    /**
     * Draws a rectangle with the supplied texture, texture matrix and transform matrix.
     *
     * @param textureId    The texture to draw.
     * @param texMatrix    A 4x4 column-major transform matrix for the texture or null for none.
     * @param rectDrawable The drawable to draw, or null to use the full rectangle with the requested mirroring.
     * @param matrix       A 4x4 transform that will be applied to the vertices or null for none.
     * @param fbo          Passed through to the program's draw call.
     */
    public void drawFrame(int textureId, float[] texMatrix, Drawable2d rectDrawable, boolean hMirror, boolean vMirror, float[] matrix, float[] fbo) {
        if (texMatrix == null) {
            texMatrix = mIdentMatrix;
        }
        // When a drawable is supplied, hMirror and vMirror are not used; any mirroring has to
        // come from the drawable or from matrix.
        if (rectDrawable != null) {
            if (matrix == null) {
                matrix = GlUtil.IDENTITY_MATRIX;
            }

            mProgram.draw(matrix, rectDrawable.getVertexArray(), 0,
                    rectDrawable.getVertexCount(), rectDrawable.getCoordsPerVertex(),
                    rectDrawable.getVertexStride(),
                    texMatrix, rectDrawable.getTexCoordArray(), textureId,
                    rectDrawable.getTexCoordStride(), fbo);
        } else {
            // Without a drawable, the matrix argument is not used and the vertices are always
            // drawn with GlUtil.IDENTITY_MATRIX.
            if (hMirror) {
                if (vMirror) {
                    rectDrawable = mRectDrawableHVMirror;
                } else {
                    rectDrawable = mRectDrawableHMirror;
                }
            } else {
                if (vMirror) {
                    rectDrawable = mRectDrawableVMirror;
                } else {
                    rectDrawable = mRectDrawable;
                }
            }

            mProgram.draw(GlUtil.IDENTITY_MATRIX, rectDrawable.getVertexArray(), 0,
                    rectDrawable.getVertexCount(), rectDrawable.getCoordsPerVertex(),
                    rectDrawable.getVertexStride(),
                    texMatrix, rectDrawable.getTexCoordArray(), textureId,
                    rectDrawable.getTexCoordStride(), fbo);
        }
    }

    public void drawFrame(int textureId, float[] texMatrix, Drawable2d rectDrawable, float[] matrix, float[] fbo) {
        drawFrame(textureId, texMatrix, rectDrawable, false, false, matrix, fbo);
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /**
     * Releases resources.
     * <p>
     * The program is only released when doEglCleanup is true; this must then be called with the appropriate EGL context current.
     */
    public void release(boolean doEglCleanup) {
        // mProgram is set to null even when doEglCleanup is false, so a second call does nothing.
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }
}
