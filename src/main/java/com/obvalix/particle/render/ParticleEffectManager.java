/*
 * Builds 64 particle systems in four blocks of 16 and passes alpha, progress, centre and handle
 * setup on to them. loadBitmaps adds two rounds of eight systems per type in a fixed order: soft
 * ripple, dust spray, particle program, ripple. Each system gets its own decoded bitmap texture
 * and a particle count from ParticleConfig for its slot. Every forwarding method walks systems
 * with a running index and casts by range (0 to 15, 16 to 31, 32 to 47, then the rest), so the
 * casts rely on systems keeping the order in which addSystem received them.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvalix.common.gl.ParticleSystem;
import com.obvalix.common.gl.ParticleSystemGroup;
import com.obvalix.common.gl.Texture;
import com.obvalix.particle.R;

public class ParticleEffectManager extends ParticleSystemGroup {

    public ParticleEffectManager(Context context) {
        super(context);
    }

    /**
     * 依次添加各16个效果：SoftRippleParticles、DustSprayEffect、ParticleProgram、RippleParticles
     */
    @Override
    protected void loadBitmaps() {
        // There are eight entries, and two loops per type give 16 systems each. Changing the count
        // breaks the 16/32/48 thresholds, and more than eight entries overruns the count arrays.
        int[] bitmapResources = new int[]{
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal,
                R.drawable.particle_white_normal
        };

        // Slot i takes its count from softRippleParticleCounts[i], and each system decodes its own
        // Bitmap even where the resources repeat.
        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new SoftRippleParticles(context, ParticleConfig.softRippleParticleCounts[i],
                    new Texture(bitmap, true)));
        }

        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new SoftRippleParticles(context, ParticleConfig.softRippleParticleCounts[i],
                    new Texture(bitmap, true)));
        }

        // Dust spray systems fill indices 16 to 31.
        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new DustSprayEffect(context, ParticleConfig.dustSprayCounts[i],
                    new Texture(bitmap, true)));
        }

        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new DustSprayEffect(context, ParticleConfig.dustSprayCounts[i],
                    new Texture(bitmap, true)));
        }

        // Particle program systems fill indices 32 to 47.
        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new ParticleProgram(context, ParticleConfig.particleProgramCounts[i],
                    new Texture(bitmap, true)));
        }

        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new ParticleProgram(context, ParticleConfig.particleProgramCounts[i],
                    new Texture(bitmap, true)));
        }

        // Ripple systems fill indices 48 to 63; rippleParticleCounts gives 0 particles for slots 0
        // to 6 and 200 for slot 7.
        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new RippleParticles(context, ParticleConfig.rippleParticleCounts[i],
                    new Texture(bitmap, true)));
        }

        for (int i = 0; i < bitmapResources.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResources[i]);
            addSystem(new RippleParticles(context, ParticleConfig.rippleParticleCounts[i],
                    new Texture(bitmap, true)));
        }

    }


    @Override
    public void updateAlpha(float progress) {
        // The index, not an instanceof check, picks the cast, so a system added out of order
        // throws ClassCastException here.
        int particleIndex = 0;
        for (ParticleSystem particle : systems) {
            if (particleIndex < 16) {
                ((SoftRippleParticles) particle).updateAlpha(progress);
            } else if (particleIndex < 32) {
                ((DustSprayEffect) particle).updateAlpha(progress);
            } else if (particleIndex < 48) {
                ((ParticleProgram) particle).updateAlpha(progress);
            } else {
                ((RippleParticles) particle).updateAlpha(progress);
            }
            particleIndex++;
        }
    }


    public void setProgress(float progress, ParticleConfig.UnlockState unlockState) {
        int particleIndex = 0;
        for (ParticleSystem particle : systems) {
            if (particleIndex < 16) {
                // On CANCEL only the dust spray block is updated; the other three blocks keep
                // their last state.
                if (unlockState != ParticleConfig.UnlockState.CANCEL) {
                    ((SoftRippleParticles) particle).updateRadius(progress,unlockState);
                }
            } else if (particleIndex < 32) {
                ((DustSprayEffect) particle).setProgress(progress, unlockState);
            } else if (particleIndex < 48) {
                if (unlockState != ParticleConfig.UnlockState.CANCEL) {
                    ((ParticleProgram) particle).setPullState(progress, unlockState);
                }
            } else {

                if (unlockState != ParticleConfig.UnlockState.CANCEL) {
                    ((RippleParticles) particle).updateRadius(progress, unlockState);
                }
            }
            particleIndex++;
        }
    }

    /**
     * 设置中心点
     *
     * @param originX 中心点x坐标
     * @param originY 中心点Y坐标
     */
    @Override
    public void setCenter(float originX, float originY) {
        // Every system gets the same pixel centre; the dust spray systems also rescatter their
        // particles around it.
        int particleIndex = 0;
        for (ParticleSystem particle : systems) {
            if (particleIndex < 16) {
                ((SoftRippleParticles) particle).setCenter(originX, originY);
            } else if (particleIndex < 32) {
                ((DustSprayEffect) particle).setCenter(originX, originY);
            } else if (particleIndex < 48) {
                ((ParticleProgram) particle).setCenter(originX, originY);
            } else {
                ((RippleParticles) particle).setCenter(originX, originY);
            }
            particleIndex++;
        }
    }

    @Override
    protected void initHandles() {
        // Each system is asked for its own handles, in the same index order as the other methods.
        int particleIndex = 0;
        for (ParticleSystem particle : systems) {
            if (particleIndex < 16) {
                ((SoftRippleParticles) particle).initHandles();
            } else if (particleIndex < 32) {
                ((DustSprayEffect) particle).initHandles();
            } else if (particleIndex < 48) {
                ((ParticleProgram) particle).initHandles();
            } else {
                ((RippleParticles) particle).initHandles();
            }
            particleIndex++;
        }
    }
}
