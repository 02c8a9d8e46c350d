package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.obvalix.common.gl.LayerSettings.Background;
import com.obvalix.common.gl.LayerSettings.DepthMode;
import com.obvalix.common.gl.LayerSettings.Projection;
import com.obvalix.common.gl.LayerSettings.Shape;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured quad drawn with a shader program. draw() uses the program and calls render(), whose
 * default places the quad at setPosition and calls drawLayer(): the model matrix multiplied into
 * the projection, then drawQuad(). Subclasses override the hooks initUniforms(), render() and
 * drawQuad(). Positions and sizes are given in pixels from the view's top-left corner.
 */
public class TextureLayer {
    protected final Context context;
    protected final boolean hasTexCoord;
    protected final Background blendMode;
    protected final LayerSettings settings = new LayerSettings();
    protected final ModelMatrix modelMatrix = new ModelMatrix();
    protected ShaderProgram program;
    protected Texture texture;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    /** The view size in pixels. */
    protected int viewWidth;
    protected int viewHeight;
    protected DepthMode depth;

    private final boolean flipped;
    private final float[] mvpMatrix = new float[16];
    private Size size = new Size(0, 0);
    private float positionX;
    private float positionY;
    private boolean visible = true;

    /**
     * @param hasTexCoord whether the program takes texture coordinates
     * @param flipped     whether the texture is drawn upside down
     */
    public TextureLayer(Context context, boolean hasTexCoord, boolean flipped, Background blendMode) {
        this.context = context;
        this.hasTexCoord = hasTexCoord;
        this.flipped = flipped;
        this.blendMode = blendMode;
    }

    public void setProgram(ShaderProgram program) {
        this.program = program;
        initUniforms();
    }

    /** Looks up and sets the subclass's uniforms; runs with the new program set. */
    protected void initUniforms() {
    }

    public void loadTexture(Bitmap bitmap, boolean recycle) {
        loadTexture(bitmap, recycle, true);
    }

    /**
     * Replaces the layer's texture with one of this bitmap; getSize() becomes its size.
     *
     * @param recycle whether the bitmap is recycled once uploaded
     * @param linear  linear filtering, else nearest
     */
    public void loadTexture(Bitmap bitmap, boolean recycle, boolean linear) {
        if (texture != null) {
            texture.delete();
        }
        texture = new Texture(bitmap, recycle, linear);
        size = new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public void updateTexture(Bitmap bitmap) {
        loadTexture(bitmap, false, true);
    }

    public void updateTexture(Bitmap bitmap, boolean recycle, boolean linear) {
        loadTexture(bitmap, recycle, linear);
    }

    public Size getSize() {
        return size;
    }

    public void setProjection(Projection projection, int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        settings.setProjection(projection, viewWidth, viewHeight);
    }

    /**
     * The quad: width x height pixels, centred x, y pixels from the view's centre (y down), in the
     * plane z (world units).
     */
    public void setShape(Shape shape, float x, float y, float width, float height, int z) {
        float left = CommonUtil.pxToWorld(x - width * 0.5f);
        float right = CommonUtil.pxToWorld(x + width * 0.5f);
        float top = CommonUtil.pxToWorld(height * 0.5f - y);
        float bottom = CommonUtil.pxToWorld(-height * 0.5f - y);
        vertexBuffer = toBuffer(new float[]{left, bottom, z, right, bottom, z, left, top, z, right, top, z});
        float texTop = flipped ? 1.0f : 0.0f;
        float texBottom = 1.0f - texTop;
        texCoordBuffer = toBuffer(new float[]{0.0f, texBottom, 1.0f, texBottom, 0.0f, texTop, 1.0f, texTop});
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Where the quad's centre sits, in pixels from the view's top-left corner. */
    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }

    public void setDepthMode(DepthMode depth) {
        this.depth = depth;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    /** Draws the layer with its program; nothing while it is hidden or before it has its quad. */
    public void draw() {
        if (visible && program != null && texture != null && vertexBuffer != null) {
            program.use();
            render();
        }
    }

    public void render() {
        modelMatrix.setIdentity();
        modelMatrix.translate(CommonUtil.pxToWorld(positionX - viewWidth * 0.5f), CommonUtil.pxToWorld(viewHeight * 0.5f - positionY), 0.0f);
        drawLayer();
    }

    protected void drawLayer() {
        updateMatrix();
        drawQuad();
    }

    /** Uploads the projection times the model matrix to the program's uMVPMatrix. */
    protected void updateMatrix() {
        Matrix.multiplyMM(mvpMatrix, 0, settings.projectionMatrix, 0, modelMatrix.values, 0);
        GLES20.glUniformMatrix4fv(program.getMatrixLocation(), 1, false, mvpMatrix, 0);
    }

    public void drawQuad() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureId());
        GLES20.glVertexAttribPointer(program.getPositionLocation(), 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
        GLES20.glEnableVertexAttribArray(program.getPositionLocation());
        if (hasTexCoord) {
            GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
            GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(program.getPositionLocation());
    }
}
