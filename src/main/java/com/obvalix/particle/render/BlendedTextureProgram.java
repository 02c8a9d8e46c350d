/*
 * Draws a textured quad with a uAlpha uniform, moved to a touch point and scaled through the model
 * matrix. Callers set alpha, scale and down position. render writes the alpha uniform, rebuilds
 * the matrix and calls drawLayer. drawQuad picks the blend mode, binds the texture and vertex
 * arrays, draws, and then restores GlBlend's default.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.GlBlend;
import com.obvalix.common.gl.LayerSettings;
import com.obvalix.common.gl.TextureLayer;

public class BlendedTextureProgram extends TextureLayer {
    private float alpha = 1.0f;
    private int alphaLocation = -1;

    private float[] downPosition = new float[2];

    /**
     * The factor pair (ONE, ONE_MINUS_SRC_ALPHA), used here for both colour and alpha, is the
     * usual premultiplied-alpha "over" blend.
     */
    private int blendDst = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private int blendDstAlpha = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;
    private int blendSrc = GLES20.GL_ONE;
    private int blendSrcAlpha = GLES20.GL_ONE;

    public BlendedTextureProgram(Context context, boolean hasTexCoord, boolean flipped,
                                 LayerSettings.Background blendMode) {
        super(context, hasTexCoord, flipped, blendMode);
        resetValues();
    }

    @Override
    public void drawQuad() {
        // TRANPARENT passes the alpha factor pair before the colour pair.
        switch (blendMode) {
            case NONE:
            case OPAQUE:
                // These modes only switch blending on, leaving the factors to GlBlend.
                GlBlend.setBlend(true);
                break;
            case TRANPARENT:
                GlBlend.setBlend(blendSrcAlpha, blendDstAlpha, blendSrc, blendDst, true);
                break;
            default:
                break;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());

        // Positions are three floats per vertex, so the stride is 3 * 4 = 12 bytes.
        GLES20.glVertexAttribPointer(program.getPositionLocation(), 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());

        if (hasTexCoord) {
            // Texture coordinates are two floats per vertex, a 2 * 4 = 8 byte stride.
            GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        }

        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());

        // Restores the default blend so layers drawn later do not inherit this layer's blend
        // state.
        GlBlend.setDefaultBlend();
    }

    /**
     * Returns alpha to fully opaque and the position to the world origin; scale keeps its value.
     */
    private void resetValues() {
        alpha = 1.0f;
        downPosition[0] = 0.0f;
        downPosition[1] = 0.0f;
    }

    @Override
    protected void initUniforms() {
        // The program is bound first, because glUniform1f writes to whichever program is current.
        program.use();

        alphaLocation = program.getUniformLocation("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0f);
    }

    @Override
    public void render() {
        GLES20.glUniform1f(alphaLocation, alpha);

        // The matrix is rebuilt from identity on each render, so translations never accumulate.
        modelMatrix.setIdentity();
        modelMatrix.translate(downPosition[0], downPosition[1], 0.0f);
        modelMatrix.scale(scaleX, scaleY, scaleZ);

        super.drawLayer();
    }

    public void setAlpha(float val) {
        alpha = val;
    }

    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    /**
     * Uses the same pixel-to-world conversion as ShockwaveProgram. With viewWidth 1080 and
     * viewHeight 1920, a touch at (0, 0) becomes (pxToWorld(-540), pxToWorld(960)), the top-left
     * corner.
     */
    public void setDownPosition(float downX, float downY) {
        downPosition[0] = CommonUtil.pxToWorld(downX - viewWidth * 0.5f);
        downPosition[1] = CommonUtil.pxToWorld(viewHeight * 0.5f - downY);
    }
}
