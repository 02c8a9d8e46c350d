package com.obvalix.common.renderer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.obvalix.common.gl.RenderConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer of a GLView, which renders only when asked (requestRedraw). The GL callbacks hand on
 * to onSurfaceCreated(EGLConfig), onSurfaceChanged(int, int) and drawFrame().
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer, RenderConfig {
    protected Context context;
    private GLSurfaceView view;
    private boolean initialized;
    private boolean released;

    public BaseRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void attachView(GLSurfaceView view) {
        this.view = view;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        onSurfaceCreated(config);
        initialized = true;
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        onSurfaceChanged(width, height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    public abstract void onSurfaceCreated(EGLConfig config);

    public abstract void onSurfaceChanged(int width, int height);

    public abstract void drawFrame();

    /** Runs the event on the GL thread before the next frame. */
    public void queueEvent(Runnable event) {
        if (view != null) {
            view.queueEvent(event);
        }
    }

    /** Asks the view for a frame. */
    public void requestRedraw() {
        if (view != null) {
            view.requestRender();
        }
    }

    /** True once the surface exists. */
    public boolean isInitialized() {
        return initialized;
    }

    /** Called when the effect starts showing. */
    public void start() {
    }

    /** Called when the effect ends. */
    public void stop() {
    }

    public void resume() {
        requestRedraw();
    }

    public void reset() {
    }

    /** A new lock-screen image is drawn on the next frame. */
    public void onLockScreenImageChanged(Bitmap bitmap) {
        requestRedraw();
    }

    /** Frees what the renderer holds; runs once, when the effect is torn down. */
    public void onRelease() {
    }

    @Override
    public final void release() {
        if (!released) {
            released = true;
            onRelease();
        }
    }
}
