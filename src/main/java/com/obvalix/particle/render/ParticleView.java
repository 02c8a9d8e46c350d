/*
 * Hosts the renderer as a GLView. Each touch callback and setIcon are passed to the renderer and
 * followed by a render request, so the work they queue gets a frame.
 */
package com.obvalix.particle.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.obvalix.common.gl.GLView;
import com.obvalix.common.gl.RenderConfig;
import com.xlocker.core.sdk.LogUtil;

public class ParticleView extends GLView {
    public ParticleView(Context context, RenderConfig renderConfig) {
        super(context, renderConfig);
    }

    /**
     * 设置图标及其 x、y 坐标
     */
    public void setIcon(Bitmap icon, float x, float y) {

        // The renderer must be a ParticleRenderer; setIcon exists only there.
        if (renderer != null) {
            ((ParticleRenderer) renderer).setIcon(icon, x, y);
            // The renderer is cast without a type check, so it must be a ParticleRenderer.
            this.requestRender();
        } else {
            LogUtil.e("quilt ParticleView", "setIcon() mRenderer is null");
        }

    }

    @Override
    public boolean onTouchDown(float x, float y, float pressure) {
        if (this.renderer != null) {
            // The renderer's return value is ignored; the view claims the event whenever a
            // renderer exists.
            this.renderer.touchDown(x, y, pressure);
            this.requestRender();
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchMove(float x, float y, float pressure) {
        if (this.renderer != null) {
            this.renderer.touchMove(x, y, pressure);
            this.requestRender();
            return true;
        }
        return false;
    }

    @Override
    public void onTouchUp(float x, float y, float pressure) {
        if (this.renderer != null) {
            this.renderer.touchUp(x, y, pressure);
            this.requestRender();
        }

    }

    @Override
    public boolean onHoverEvent(MotionEvent motionEvent) {
        // Hover counts as handled only if the renderer says so, and ParticleRenderer always
        // declines.
        return this.renderer != null && this.renderer.handleHoverEvent(motionEvent);
    }
}
