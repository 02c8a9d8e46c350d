/*
 * Holds per-particle state for DustSprayEffect: the target radius it is pulled toward, its drawn
 * size, the drift factor that scales each step, and the spawn time and inverse lifetime that
 * together give its life fraction.
 */
package com.obvalix.particle.render;

import com.obvalix.common.gl.BaseParticle;

/*******************************************************************************
 * 粒子类
 *
 ******************************************************************************/
public class Particle extends BaseParticle {

    /**
     * 目标半径
     */
    public float targetRadius;

    /**
     * 尺寸
     */
    public float size;

    /**
     * 移动速度系数
     */
    public float drift;

    /**
     * 粒子的创建时间（毫秒），相对于的透明度计算
     */
    public long spawnTime;

    /**
     * 消失速率，相对于的透明度计算
     */
    public float fadeRate;

    /**
     * 粒子类构造方法
     *
     * @param particleIndex 索引
     */
    public Particle(int particleIndex) {
        super(particleIndex);
    }

}
