package com.obvalix.common.gl;

/** The state every particle of a ParticleSystem has. */
public class BaseParticle {
    /** The particle's slot in its system's buffers. */
    public final int index;
    /** The unit direction it drifts along. */
    public float dirX;
    public float dirY;
    /** The size class: one of the system's fixed sizes. */
    public float sizeClass;
    public float baseAlpha;
    public float depth;

    public BaseParticle(int index) {
        this.index = index;
    }
}
