/*
 * Lets the camera pipeline run an optional filter pass. onRenderFrame draws the external OES
 * camera texture through FRAGMENT_SHADER into an offscreen RGBA texture and returns that texture's
 * id, or 0 so the caller keeps the original frame. The shader program and its attribute and
 * uniform locations are built on the first filtered frame and reused after that. The offscreen
 * target is resized to each frame's size. onRenderRelease deletes both and must run on the thread
 * whose GL context made them; the next filtered frame then builds them again.
 */
package com.lanvitor.rtc.internal.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.internal.capture.gles.Drawable2d;
import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.capture.gles.Texture2dProgram;
import com.lanvitor.rtc.internal.capture.gles.TextureFrameBuffer;

/**
 * Beauty filter of the local camera frames: smoothing (beauty), brightening (bright) and a rosy
 * tone (tone), each 0 (off) to 1. Levels are set from any thread and read on the render thread;
 * at all-zero levels onRenderFrame returns 0 and the frame passes unchanged.
 */
public class BeautyFilterManager implements LVRenderCallback {

    /**
     * Edge-keeping smoothing: eight neighbours weighted by how close their colour is to the pixel,
     * then brightening of the shades and a warmer, rosier tone.
     */
    public static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform vec2 uStep;\n" +
            "uniform float uBeauty;\n" +
            "uniform float uBright;\n" +
            "uniform float uTone;\n" +
            "void main() {\n" +
            "    vec4 c = texture2D(sTexture, vTextureCoord);\n" +
            "    vec3 sum = c.rgb;\n" +
            "    float wsum = 1.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float a = float(i) * 0.785398;\n" +
            "        vec3 s = texture2D(sTexture, vTextureCoord + vec2(cos(a), sin(a)) * uStep * 3.0).rgb;\n" +
            "        float w = 1.0 - min(distance(s, c.rgb) * 4.0, 1.0);\n" +
            "        sum += s * w;\n" +
            "        wsum += w;\n" +
            "    }\n" +
            "    vec3 color = mix(c.rgb, sum / wsum, uBeauty);\n" +
            "    color = mix(color, 1.0 - (1.0 - color) * (1.0 - color), uBright);\n" +
            "    color = mix(color, color * vec3(1.1, 0.97, 1.0) + vec3(0.03, 0.0, 0.01), uTone);\n" +
            "    gl_FragColor = vec4(clamp(color, 0.0, 1.0), c.a);\n" +
            "}\n";

    /**
     * The levels are not clamped here; the shader's mix() extrapolates for values past 1 and
     * clamps only the final colour.
     */
    public volatile float mBeautyLevel;
    public volatile float mBrightLevel;
    public volatile float mToneLevel;

    // Render-thread state, made on the first filtered frame and dropped by onRenderRelease.
    public final Drawable2d mRect = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    /**
     * 0 means no program yet; onRenderFrame uses this to decide when to call initProgram, and
     * onRenderRelease sets it back to 0.
     */
    public int mProgram;
    public int maPositionLoc;
    public int maTextureCoordLoc;
    public int muMVPMatrixLoc;
    public int muTexMatrixLoc;
    public int muStepLoc;
    public int muBeautyLoc;
    public int muBrightLoc;
    public int muToneLoc;
    /**
     * Its texture is what onRenderFrame returns. The id stays valid until the frame size changes
     * or onRenderRelease runs.
     */
    public final TextureFrameBuffer mFrameBuffer = new TextureFrameBuffer();

    public void setBeautyLevel(float level) {
        mBeautyLevel = level;
    }

    public void setBrightLevel(float level) {
        mBrightLevel = level;
    }

    public void setToneLevel(float level) {
        mToneLevel = level;
    }

    @Override
    public int onRenderFrame(int oesTextureId, float[] texMatrix, int width, int height) {
        // Each volatile is read once, so the all-zero test and the uniforms see the same values
        // even when a setter runs during the frame.
        float beauty = mBeautyLevel;
        float bright = mBrightLevel;
        float tone = mToneLevel;
        // A zero size would make the uStep division and the framebuffer size meaningless, so such
        // frames are passed through like unfiltered ones.
        if ((beauty == 0 && bright == 0 && tone == 0) || width <= 0 || height <= 0) {
            return 0;
        }
        if (mProgram == 0) {
            initProgram();
        }
        // A size change rebuilds the target; for example, going from 640x480 to 1280x720 frees the
        // old texture and changes the returned id.
        mFrameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, GlUtil.IDENTITY_MATRIX, 0);
        // The camera's texture transform is applied here, so callers must draw the returned
        // texture with the identity matrix.
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        // One texel on each axis. The shader samples 3 texels away in 8 directions 45 degrees
        // apart; at width 640 the x offset is 3/640.
        GLES20.glUniform2f(muStepLoc, 1f / width, 1f / height);
        GLES20.glUniform1f(muBeautyLoc, beauty);
        GLES20.glUniform1f(muBrightLoc, bright);
        GLES20.glUniform1f(muToneLoc, tone);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, mRect.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                mRect.getVertexStride(), mRect.getVertexArray());
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false,
                mRect.getTexCoordStride(), mRect.getTexCoordArray());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mRect.getVertexCount());
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        // The framebuffer is unbound so the caller's next draw goes to its own surface and not
        // into this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlUtil.checkGlError("beauty draw");
        // This is an RGBA GL_TEXTURE_2D, so it needs a 2D sampler program, not the OES one.
        return mFrameBuffer.mTextureId;
    }

    @Override
    public void onRenderRelease() {
        // Needs the same context current; mProgram is set back to 0 so the next filtered frame
        // calls initProgram again.
        mFrameBuffer.release();
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    /**
     * Throws when the program fails to build. The attribute and uniform names must match
     * Texture2dProgram.VERTEX_SHADER and FRAGMENT_SHADER.
     */
    private void initProgram() {
        mProgram = GlUtil.createProgram(Texture2dProgram.VERTEX_SHADER, FRAGMENT_SHADER);
        if (mProgram == 0) {
            throw new RuntimeException("Unable to create beauty program");
        }
        maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        muStepLoc = GLES20.glGetUniformLocation(mProgram, "uStep");
        muBeautyLoc = GLES20.glGetUniformLocation(mProgram, "uBeauty");
        muBrightLoc = GLES20.glGetUniformLocation(mProgram, "uBright");
        muToneLoc = GLES20.glGetUniformLocation(mProgram, "uTone");
    }
}
