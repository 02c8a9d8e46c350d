package com.obvalix.particle.render;

public class ParticleConfig {

    /**
     * The particle count of each system, by type. Each array has eight entries, indexed by bitmap
     * slot, so its length must match ParticleEffectManager's resource list.
     */
    static final int[] particleProgramCounts = {20, 20, 20, 20, 20, 30, 20, 220};
    static final int[] rippleParticleCounts = {0, 0, 0, 0, 0, 0, 0, 200};
    static final int[] softRippleParticleCounts = {20, 20, 20, 20, 20, 30, 20, 90};
    static final int[] dustSprayCounts = {40, 30, 30, 40, 40, 45, 40, 470};
    public static String particle = "particle";


    public static final int[] defaultColor = {70,70,70, 255};


    enum UnlockState {NONE, UNLOCK, CANCEL}

}
