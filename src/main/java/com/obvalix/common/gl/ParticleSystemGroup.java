package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.obvalix.common.gl.LayerSettings.Projection;

import java.util.ArrayList;

/**
 * A layer of particle systems that share one shader program, projection and blend. The
 * constructor has loadBitmaps() add the systems.
 */
public abstract class ParticleSystemGroup {
    protected final Context context;
    protected final ArrayList<ParticleSystem> systems = new ArrayList<>();

    private final LayerSettings settings = new LayerSettings();
    private ShaderProgram program;
    private int blendSrcRGB = GLES20.GL_SRC_ALPHA;
    private int blendDstRGB = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private int blendSrcAlpha = GLES20.GL_SRC_ALPHA;
    private int blendDstAlpha = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private boolean blendEnabled = true;
    private boolean visible = true;

    public ParticleSystemGroup(Context context) {
        this.context = context;
        loadBitmaps();
    }

    protected abstract void loadBitmaps();

    public void addSystem(ParticleSystem system) {
        systems.add(system);
    }

    public abstract void updateAlpha(float alpha);

    public abstract void setCenter(float x, float y);

    /** Has every system look up its locations; runs with the program in use. */
    protected abstract void initHandles();

    public void setProgram(ShaderProgram program) {
        this.program = program;
        for (ParticleSystem system : systems) {
            system.program = program;
        }
        program.use();
        initHandles();
    }

    public void setProjection(Projection projection, int width, int height) {
        settings.setProjection(projection, width, height);
    }

    /** Gives every system the view size in pixels, which (re)creates its particles. */
    public void setViewSize(int width, int height) {
        for (ParticleSystem system : systems) {
            system.setViewSize(width, height);
        }
    }

    public void setBlendFunc(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, boolean enable) {
        blendSrcRGB = srcRGB;
        blendDstRGB = dstRGB;
        blendSrcAlpha = srcAlpha;
        blendDstAlpha = dstAlpha;
        blendEnabled = enable;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    /** Updates and draws every system; nothing while hidden or before the program is set. */
    public void draw() {
        if (!visible || program == null) {
            return;
        }
        program.use();
        GlBlend.setBlend(blendSrcRGB, blendDstRGB, blendSrcAlpha, blendDstAlpha, blendEnabled);
        GLES20.glUniformMatrix4fv(program.getMatrixLocation(), 1, false, settings.projectionMatrix, 0);
        for (ParticleSystem system : systems) {
            system.draw();
        }
        GlBlend.setDefaultBlend();
    }
}
