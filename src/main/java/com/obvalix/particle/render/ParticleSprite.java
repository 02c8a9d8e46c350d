/*
 * Draws one textured quad as a layer, placed by a pixel origin and scaled per axis. render builds
 * the model matrix from the origin and scale and then calls drawLayer. drawQuad sets blending from
 * the background mode, binds texture unit 0 and draws a four-vertex triangle strip.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.GlBlend;
import com.obvalix.common.gl.CommonUtil;
import com.obvalix.common.gl.LayerSettings;
import com.obvalix.common.gl.TextureLayer;

public class ParticleSprite extends TextureLayer {
    /**
     * 透明度
     */
    private float alpha = 1.0f;

    /**
     * 透明度着色器
     */
    private int alphaHandle = -1;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;

    /**
     * 起动位置
     */
    private float originX = 0.0f;
    private float originY = 0.0f;

    public ParticleSprite(Context context, boolean hasTexCoord, boolean flipped, LayerSettings.Background blendMode) {
        super(context, hasTexCoord, flipped, blendMode);
    }

    @Override
    public void drawQuad() {
        // TRANPARENT uses premultiplied-alpha blending.
        switch (blendMode) {
            case NONE:
            case OPAQUE:
                GlBlend.setDefaultBlend();
                break;

            case TRANPARENT:
                GlBlend.setBlend(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, true);
                break;

            default:
                break;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());

        // Positions are three floats per vertex with a 12-byte stride; texture coordinates, when
        // present, are two floats with an 8-byte stride.
        GLES20.glVertexAttribPointer(program.getPositionLocation(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());

        if (hasTexCoord) {
            GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());
        // Blending is restored so the next draw is not affected by this layer's mode.
        GlBlend.setDefaultBlend();
    }

    /**
     * Stored until render, which applies it to the model matrix after the origin translation.
     */
    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public void setOrigin(float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
    }

    @Override
    protected void initUniforms() {
        // The program is made current first because glUniform sets values on the program in use.
        program.use();
        alphaHandle = program.getUniformLocation("uAlpha");
        GLES20.glUniform1f(alphaHandle, 1.0f);
    }

    @Override
    public void render() {
        GLES20.glUniform1f(alphaHandle, alpha);
        modelMatrix.setIdentity();
        // The origin is in pixels with y down. The offset is measured from the view centre with y
        // up, so an origin at the view centre gives 0, 0.
        float offsetX = CommonUtil.pxToWorld(originX - viewWidth * 0.5f);
        float offsetY = CommonUtil.pxToWorld(viewHeight * 0.5f - originY);
        // Frustum projection keeps the quad at z 0; other projections map the layer depth to z.
        if (settings.getProjection() == LayerSettings.Projection.FRUSTUM) {
            modelMatrix.translate(offsetX, offsetY, 0.0f);
        } else {
            modelMatrix.translate(offsetX, offsetY, LayerSettings.DepthMapper.toZ(depth));
        }
        modelMatrix.scale(scaleX, scaleY, scaleZ);
        drawLayer();
    }
}
