/*
 * Wires the particle unlock effect into the shared lockscreen base. It supplies the lock sound and
 * builds a WhiteholeEffectContainer for the effect. In getEffectBridge it gives the renderer a
 * callback that forwards the renderer's drawing-finished listeners to the drag layer.
 * getEffectBridge must run before the renderer fires that callback, because the callback reads
 * mLockDragLayerEffect, which only getEffectBridge assigns.
 */
package com.obvalix.particle;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.BaseLockscreen;
import com.obvalix.common.lockscreen.EffectContainer;
import com.obvalix.common.widget.EffectBridge;
import com.obvalix.common.widget.LockDragLayerEffect;
import com.obvalix.particle.container.WhiteholeEffectContainer;
import com.obvalix.particle.controller.ParticleController;
import com.obvalix.particle.render.ParticleRenderer;

public class ParticleLockscreen extends BaseLockscreen {

    private LockDragLayerEffect mLockDragLayerEffect;

    public ParticleLockscreen(Context context, Context remoteContext) {
        super(context, remoteContext);
    }

    public int getLockSoundResourceId() {
        return R.raw.particle_lock;
    }

    /**
     * Both methods store the listener in the layer's shared pendingState field and then post one
     * of the layer's runnables. A second call made before the posted runnable runs replaces the
     * stored listener.
     */
    private ParticleRenderer.EffectCallback mParticleCallBack = new ParticleRenderer.EffectCallback() {
        @Override
        public void enqueue(LockDragLayerEffect.OnFinishDrawingListener state) {
            mLockDragLayerEffect.pendingState = state;
            mLockDragLayerEffect.post(mLockDragLayerEffect.enqueueRunnable);
        }

        @Override
        public void enqueueImmediately(LockDragLayerEffect.OnFinishDrawingListener state) {
            mLockDragLayerEffect.pendingState = state;
            mLockDragLayerEffect.post(mLockDragLayerEffect.enqueueImmediatelyRunnable);
        }
    };

    @Override
    public EffectBridge getEffectBridge(LockDragLayerEffect lockDragLayerEffect, GLSurfaceView.Renderer renderer) {
        mLockDragLayerEffect = lockDragLayerEffect;
        ParticleController controller = new ParticleController();
        ((ParticleRenderer) renderer).setEffectCallback(mParticleCallBack);
        return controller;
    }

    @Override
    public EffectContainer getEffectContainer(Context context, View dragLockView, float unlockAreaX, float unlockAreaY, View coverView) {
        return new WhiteholeEffectContainer(context, dragLockView, unlockAreaX, unlockAreaY, coverView);
    }
}
