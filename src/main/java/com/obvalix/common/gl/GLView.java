package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

/**
 * A GLSurfaceView driven by the host: emitAt, moveTo and stopAt (pixels, and the pressure as z)
 * reach the touch hooks. Its renderer is released when the view leaves its window.
 */
public abstract class GLView extends GLSurfaceView {
    protected RenderConfig renderer;

    public GLView(Context context, RenderConfig renderConfig) {
        super(context);
        renderer = renderConfig;
        renderConfig.attachView(this);
    }

    public void emitAt(float x, float y, float z) {
        onTouchDown(x, y, z);
    }

    public void moveTo(float x, float y, float z) {
        onTouchMove(x, y, z);
    }

    public void stopAt(float x, float y, float z) {
        onTouchUp(x, y, z);
    }

    public abstract boolean onTouchDown(float x, float y, float pressure);

    public abstract boolean onTouchMove(float x, float y, float pressure);

    public abstract void onTouchUp(float x, float y, float pressure);

    /** WindowManager.LayoutParams.TYPE_APPLICATION_PANEL layers the surface over its window. */
    public void setWindowTypeEx(int windowType) {
        setZOrderOnTop(windowType == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
    }

    @Override
    protected void onDetachedFromWindow() {
        renderer.release();
        super.onDetachedFromWindow();
    }
}
