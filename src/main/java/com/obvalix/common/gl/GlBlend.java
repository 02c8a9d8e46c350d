/*
 * Sets GL blend state: setDefaultBlend goes through the five-argument setBlend, which sets the
 * separate colour and alpha factors and then turns blending on or off.
 */
package com.obvalix.common.gl;

import android.opengl.GLES20;

/**
 * Blend state helpers. The default blend is enabled with straight alpha (SRC_ALPHA,
 * ONE_MINUS_SRC_ALPHA).
 */
public final class GlBlend {
    private GlBlend() {
    }

    public static void setDefaultBlend() {
        setBlend(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
    }

    public static void setBlend(boolean enable) {
        if (enable) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public static void setBlend(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean enable) {
        // The factors are set even when blending is disabled, so they apply once it is enabled
        // again.
        GLES20.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
        setBlend(enable);
    }
}
