/*
 * Forwards emit, move, stop and textured-icon requests to an attached particle view, and reports
 * readiness from the attached renderer. attach must run first; before it, or after release, the
 * view calls are silently ignored.
 */
package com.obvalix.particle.controller;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.obvalix.common.widget.WidgetController;
import com.obvalix.particle.render.ParticleRenderer;
import com.obvalix.particle.render.ParticleView;

public class ParticleController implements WidgetController {
    private ParticleRenderer renderer = null;
    private ParticleView view = null;

    @Override
    public void release() {
        // Only the references are dropped, so a later attach makes the controller usable again.
        renderer = null;
        view = null;
    }

    @Override
    public void emitAt(float x, float y, float z) {
        if(view != null)
            view.emitAt(x, y, z);
    }

    @Override
    public void emitTexturedAt(Bitmap bitmap, float x, float y) {
        // The textured path has no z coordinate and goes to the view's setIcon rather than emitAt.
        if(view != null)
            view.setIcon(bitmap, x, y);
    }

    @Override
    public void attach(View view, GLSurfaceView.Renderer renderer) {
        // Both casts throw ClassCastException if attach gets any other view or renderer type;
        // attaching again replaces the earlier pair.
        this.view = (ParticleView)view;
        this.renderer = (ParticleRenderer)renderer;
    }

    @Override
    public void moveTo(float x, float y, float z) {
        if(view != null)
            view.moveTo(x, y, z);
    }

    @Override
    public boolean isActive() {
        // Without a renderer the controller counts as ready
        return (renderer != null)? renderer.isReady() : true;
    }

    @Override
    public void stopAt(float x, float y, float z) {
        if(view != null)
            view.stopAt(x, y, z);
    }
}
