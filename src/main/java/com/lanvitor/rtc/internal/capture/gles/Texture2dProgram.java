/*
 * Compiles a textured-quad program for either a 2D or an external OES texture and caches its
 * attribute and uniform locations. The constructor and release need the EGL context current on the
 * calling thread. createTextureObject makes a texture of the matching target, and draw binds it,
 * uploads both matrices, points the attributes at the caller's buffers and draws a triangle strip.
 * Vertex data such as Drawable2d's is not owned here; draw only reads it.
 */
package com.lanvitor.rtc.internal.capture.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * GL program that draws a textured quad: a plain 2D texture, or an external (OES) texture such as
 * a camera SurfaceTexture's.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Positions are transformed by the MVP matrix; texture coordinates by the texture matrix,
     * keeping only x and y for the fragment shader.
     */
    public static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    public static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * An external OES texture must be sampled through samplerExternalOES, which needs this
     * extension directive at the top of the shader.
     */
    public static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * 0 is never kept here after construction, since the constructor throws on it; release sets
     * -1.
     */
    public int mProgramHandle;
    /**
     * Either GL_TEXTURE_EXTERNAL_OES or GL_TEXTURE_2D, used for every bind in this class.
     */
    public int mTextureTarget;
    public int muMVPMatrixLoc;
    public int muTexMatrixLoc;
    public int maPositionLoc;
    public int maTextureCoordLoc;

    /**
     * Builds the program; the EGL context must be current.
     */
    public Texture2dProgram(ProgramType programType) {
        // The target and fragment shader are chosen together so the sampler type matches the bound
        // texture.
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        // createProgram returns 0 after logging a compile or link failure; this turns it into an
        // exception.
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        // Each lookup is checked: a name the compiler did not keep gives -1, and checkLocation
        // throws on it.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        GlUtil.checkLocation(maPositionLoc, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        GlUtil.checkLocation(muTexMatrixLoc, "uTexMatrix");
    }

    /**
     * Deletes the program; the EGL context must be current.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Creates a texture of this program's target (linear filtering, clamped to edge).
     */
    public int createTextureObject() {
        // Only the texture name and sampling parameters are set; a 2D texture gets no storage
        // here, while an OES texture receives its images from a SurfaceTexture.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");
        int texId = textures[0];
        GLES20.glBindTexture(mTextureTarget, texId);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbound so later texture calls do not change this texture by accident.
        GLES20.glBindTexture(mTextureTarget, 0);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * Draws the quad with the texture into the current framebuffer.
     *
     * @param mvpMatrix 4x4 vertex transform
     * @param texMatrix 4x4 texture-coordinate transform (e.g. SurfaceTexture's)
     * @param fbo       the target viewport {x, y, width, height}, or null to keep the current one
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride, float[] fbo) {
        // Throws if the GL error flag was already set, so a failure from earlier GL code is
        // reported here, not blamed on the draw.
        GlUtil.checkGlError("draw start");
        if (fbo != null) {
            // The floats are cast to int; e.g. {0, 0, 320, 240} draws into a 320x240 viewport at
            // the origin.
            GLES20.glViewport((int) fbo[0], (int) fbo[1], (int) fbo[2], (int) fbo[3]);
        }
        GLES20.glUseProgram(mProgramHandle);
        // Unit 0 is made active; sTexture is not set, so it keeps its default of unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Buffers are read from their current position, so they are expected at 0, as
        // GlUtil.createFloatBuffer leaves them.
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        // With Drawable2d's 4 vertices the strip gives two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GlUtil.checkGlError("glDrawArrays");
        // Attributes, texture and program are unbound so later GL calls do not draw with this
        // state.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
