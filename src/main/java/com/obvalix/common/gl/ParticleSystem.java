package com.obvalix.common.gl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

/**
 * A set of point-sprite particles drawn with one texture by a ParticleSystemGroup, in world units
 * centred on the view with y pointing up. The group gives it the view size, which runs
 * initParticles(), then each frame calls updateParticles() and drawParticles() with its program in
 * use.
 */
public abstract class ParticleSystem {
    protected final Context context;
    protected final Random random = new Random();
    protected final ArrayList<BaseParticle> particles = new ArrayList<>();
    /** The view size in world units. */
    protected float worldWidth;
    protected float worldHeight;

    private final int particleCount;
    private final Texture texture;
    ShaderProgram program;

    public ParticleSystem(Context context, int particleCount, Texture texture) {
        this.context = context;
        this.particleCount = particleCount;
        this.texture = texture;
    }

    public int getParticleCount() {
        return particleCount;
    }

    /** The group's shader program. */
    public ShaderProgram getProgram() {
        return program;
    }

    public Texture getTexture() {
        return texture;
    }

    /** Where particles wait while they have nothing to show: off screen, left of the view. */
    public float getRestX() {
        return -worldWidth;
    }

    public float getRestY() {
        return -worldHeight;
    }

    void setViewSize(int width, int height) {
        worldWidth = CommonUtil.pxToWorld(width);
        worldHeight = CommonUtil.pxToWorld(height);
        particles.clear();
        initParticles();
    }

    void draw() {
        updateParticles();
        drawParticles();
    }

    public abstract void updateAlpha(float alpha);

    /** Centres the system on a point given in pixels from the view's top-left corner. */
    public abstract void setCenter(float x, float y);

    /** Looks up the system's locations in the group's program, which is in use. */
    public abstract void initHandles();

    /** Creates the particles and their buffers; runs once the world size is known. */
    protected abstract void initParticles();

    protected abstract void updateParticles();

    protected abstract void drawParticles();
}
