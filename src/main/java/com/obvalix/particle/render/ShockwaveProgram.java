/*
 * Draws a textured quad and passes the touch point, a radius and an alpha to the shader as
 * uniforms, instead of moving the quad with the model matrix. Both setters convert pixels to world
 * units before storing them. render writes all three uniforms and then calls drawLayer. drawQuad
 * applies the blend for the mode, draws the four-vertex strip and then restores GlBlend's default.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.GlBlend;
import com.obvalix.common.gl.LayerSettings;
import com.obvalix.common.gl.TextureLayer;

public class ShockwaveProgram extends TextureLayer {
    private float alpha = 1.0f;
    /**
     * Uniform locations stay -1 until initUniforms looks them up.
     */
    private int alphaLocation = -1;

    private float[] downPosition = new float[2];
    private int downPosLocation = -1;

    /**
     * Stored in world units by setRadius.
     */
    private float radius = 0.0f;
    private int radiusLocation = -1;

    public ShockwaveProgram(Context context, boolean hasTexCoord, boolean flipped,
                            LayerSettings.Background blendMode) {
        super(context, hasTexCoord, flipped, blendMode);
        resetValues();
    }

    @Override
    public void drawQuad() {
        // NONE and OPAQUE use the default blend, and TRANPARENT disables blending.
        switch (blendMode) {
            case NONE:
            case OPAQUE:
                GlBlend.setDefaultBlend();
                break;
            case TRANPARENT:
                GlBlend.setBlend(false);
                break;
            default:
                break;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());

        GLES20.glVertexAttribPointer(program.getPositionLocation(), 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());

        if (hasTexCoord) {
            GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());

        // The default blend is restored whatever the mode, so layers drawn later do not inherit
        // this layer's blend state.
        GlBlend.setDefaultBlend();
    }

    private void resetValues() {
        alpha = 1.0f;
        downPosition[0] = 0.0f;
        downPosition[1] = 0.0f;
    }

    @Override
    protected void initUniforms() {
        // Binding comes first because glUniform1f writes to the current program.
        program.use();

        alphaLocation = program.getUniformLocation("uAlpha");
        GLES20.glUniform1f(alphaLocation, 1.0f);

        // Only the locations are fetched here; render writes these two uniforms on every frame.
        radiusLocation = program.getUniformLocation("uRadius");
        downPosLocation = program.getUniformLocation("uDownPos");
    }

    @Override
    public void render() {
        // All three uniforms are rewritten on each render, so setter calls made between frames
        // take effect on the next frame.
        GLES20.glUniform1f(alphaLocation, alpha);
        GLES20.glUniform1f(radiusLocation, radius);
        GLES20.glUniform2f(downPosLocation, downPosition[0], downPosition[1]);
        super.drawLayer();
    }

    public void setAlpha(float val) {
        alpha = val;
    }

    /**
     * The radius is converted with the same pxToWorld scale as the down position, so both share
     * units in the shader.
     */
    public void setRadius(float radius) {
        this.radius = CommonUtil.pxToWorld(radius);
    }

    public void setDownPosition(float downX, float downY) {
        // Converts screen pixels (origin top-left, y down) to GL units centered on the quad with y
        // up. For example, with width 1080 and height 1920, a touch at (540, 960) becomes
        // pxToWorld(0) on both axes, the center.
        downPosition[0] = CommonUtil.pxToWorld(downX - viewWidth * 0.5f);
        downPosition[1] = CommonUtil.pxToWorld(viewHeight * 0.5f - downY);
    }
}
